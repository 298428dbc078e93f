// 대역(stand-in): Google Mobile Ads SDK.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** 테스트가 끄면 광고 로드가 채워지지 않는다(no fill). */
    public static volatile boolean fill = true;

    private MobileAds() {}
    public static void setRequestConfiguration(RequestConfiguration c) {}
    /** 초기화할 어댑터가 없으니 바로 끝났다고 알린다. */
    public static void initialize(Context ctx, OnInitializationCompleteListener l) { if (l != null) l.onInitializationComplete(new InitializationStatus() {}); }
}
