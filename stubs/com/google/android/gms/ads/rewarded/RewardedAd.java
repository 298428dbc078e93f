// 대역(stand-in): Google Mobile Ads SDK.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** 끝까지 본 광고의 길이와, 끄면 사람이 그 전에 닫는 시점. 테스트가 watchToEnd 를 끌 수 있다. */
    public static final long SHOW_MS = 30000, CLOSE_EARLY_MS = 5000;
    public static volatile boolean watchToEnd = true;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback callback;

    private RewardedAd() {}

    /** 채움이 켜져 있으면 새 광고로, 꺼져 있으면 no fill(3) 로 메인 스레드에서 답한다. */
    public static void load(Context ctx, String unit, AdRequest req, RewardedAdLoadCallback cb) {
        main.post(() -> { if (MobileAds.fill) cb.onAdLoaded(new RewardedAd()); else cb.onAdFailedToLoad(new LoadAdError(3, "No fill.")); });
    }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }
    public void show(Activity act, OnUserEarnedRewardListener reward) {
        FullScreenContentCallback cb = callback;
        boolean watched = watchToEnd;
        if (cb != null) main.post(cb::onAdShowedFullScreenContent);
        main.postDelayed(() -> {
            if (watched) reward.onUserEarnedReward(new RewardItem() {});
            if (cb != null) cb.onAdDismissedFullScreenContent();
        }, watched ? SHOW_MS : CLOSE_EARLY_MS);
    }
}
