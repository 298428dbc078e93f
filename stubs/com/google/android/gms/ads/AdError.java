// 대역(stand-in): Google Mobile Ads SDK.
package com.google.android.gms.ads;

public class AdError {
    public AdError(int code, String message) {}
}
