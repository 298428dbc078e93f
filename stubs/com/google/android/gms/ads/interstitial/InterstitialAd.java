// 대역(stand-in): Google Mobile Ads SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    /** 사람이 광고를 보고 닫기까지 걸리는 시간. */
    public static final long SHOW_MS = 5000;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback callback;

    private InterstitialAd() {}

    /** 채움이 켜져 있으면 새 광고로, 꺼져 있으면 no fill(3) 로 메인 스레드에서 답한다. */
    public static void load(Context ctx, String unit, AdRequest req, InterstitialAdLoadCallback cb) {
        main.post(() -> { if (MobileAds.fill) cb.onAdLoaded(new InterstitialAd()); else cb.onAdFailedToLoad(new LoadAdError(3, "No fill.")); });
    }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }
    public void show(Activity act) {
        FullScreenContentCallback cb = callback;
        if (cb == null) return;
        main.post(cb::onAdShowedFullScreenContent);
        main.postDelayed(cb::onAdDismissedFullScreenContent, SHOW_MS);
    }
}
