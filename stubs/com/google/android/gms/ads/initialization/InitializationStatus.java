// 대역(stand-in): Google Mobile Ads SDK.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
