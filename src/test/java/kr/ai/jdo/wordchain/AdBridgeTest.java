package kr.ai.jdo.wordchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

// 재시도 간격은 System.currentTimeMillis 로 잰다: 앱 패키지를 계측해야 Robolectric 의 시계를 따른다.
@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.Web.class, instrumentedPackages = "kr.ai.jdo.wordchain")
public class AdBridgeTest {

    @Before public void ads() { MobileAds.fill = true; RewardedAd.watchToEnd = true; }

    /** 시작하면 SDK 를 초기화하고 보상형 두 칸을 미리 로드해 둔다. */
    @Test public void startPreloadsRewardedSlots() throws Exception {
        Page p = new Page().inited();
        assertTrue(p.ads.rewardReady("hint"));
        assertTrue(p.ads.rewardReady("continue"));
    }

    /** showReward: 끝까지 보면 onAdShown 뒤 onAdReward, 일찍 닫으면 onAdFail. */
    @Test public void rewardIsGivenOnlyWhenWatchedToTheEnd() throws Exception {
        Page p = new Page().inited();
        p.js.clear();
        p.ads.showReward("hint"); p.idle();
        assertEquals(Collections.singletonList("onAdShown('hint')"), p.js);
        p.later(RewardedAd.SHOW_MS);
        assertEquals(Arrays.asList("onAdShown('hint')", "onAdReward('hint')"), p.js);

        RewardedAd.watchToEnd = false;
        p.ads.showReward("continue"); p.later(RewardedAd.CLOSE_EARLY_MS);
        assertEquals("onAdFail('continue')", p.last());
    }

    /** showReward: 준비된 광고가 없으면 onAdFail 을 주고 로드를 건다. 모르는 태그는 onAdFail 뿐. */
    @Test public void showRewardWithoutAdFailsAndLoads() throws Exception {
        Page p = new Page().inited();
        p.ads.showReward("hint"); p.idle();               // 보는 동안 칸이 비어 있다
        p.ads.showReward("hint"); p.idle();
        assertEquals("onAdFail('hint')", p.last());
        assertTrue(p.ads.rewardReady("hint"));

        p.ads.showReward("x'"); p.idle();
        assertEquals("onAdFail('x')", p.last());
        assertFalse(p.ads.rewardReady("x"));
    }

    /** showReward: 광고 제거 상태로 시작하면 미리 로드하지 않고, 요청할 때 초기화·로드해서 보여 준다. */
    @Test public void noAdsLoadsRewardOnDemand() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit().putBoolean("no_ads", true).commit();
        Page p = new Page().idle();
        assertTrue(p.ads.rewardReady("hint"));
        p.ads.showReward("hint"); p.inited();
        assertEquals("onAdShown('hint')", p.last());
        p.later(RewardedAd.SHOW_MS);
        assertEquals("onAdReward('hint')", p.last());
    }

    /** interstitial: 로드된 광고를 보여 주고 닫히면 onAdClosed 와 새 로드. 없으면 바로 onAdClosed. */
    @Test public void interstitialShowsLoadedAdElseClosesAtOnce() throws Exception {
        Page p = new Page().inited();
        p.js.clear();
        p.ads.interstitial(); p.idle();
        assertTrue(p.js.isEmpty());                        // 광고를 보는 중
        p.ads.interstitial(); p.idle();                     // 그동안은 준비된 광고가 없다
        assertEquals(Collections.singletonList("onAdClosed('inter')"), p.js);
        p.later(InterstitialAd.SHOW_MS);
        assertEquals(2, p.js.size());

        p.js.clear();
        p.ads.interstitial(); p.idle();                     // 새로 로드된 광고
        assertTrue(p.js.isEmpty());
    }

    /** 로드 실패는 5/10/20/40초 뒤에 다시 시도하고, 그 뒤로는 멈춘다. */
    @Test public void loadFailuresBackOffThenStop() throws Exception {
        Page p = new Page().inited();
        MobileAds.fill = false;
        p.ads.showReward("hint"); p.ads.showReward("continue");
        p.later(RewardedAd.SHOW_MS);                       // 닫힌 뒤 다시 로드 → 실패
        p.later(5050 + 10050 + 20050 + 50);                // 세 번 더 실패
        MobileAds.fill = true;
        p.later(39800);
        assertFalse(p.ads.rewardReady("hint"));            // 네 번째 시도는 40초 뒤
        p.later(300);
        assertTrue(p.ads.rewardReady("hint"));

        MobileAds.fill = false;
        p.ads.showReward("hint");
        p.later(RewardedAd.SHOW_MS + 5050 + 10050 + 20050 + 40050 + 50);   // 네 번 다 실패
        MobileAds.fill = true;
        p.later(600_000);
        assertFalse(p.ads.rewardReady("hint"));            // 더는 시도하지 않는다
    }

    /** setAdsRemoved: 켜면 로드된 광고를 버리고, 끄면 다시 채운다. */
    @Test public void adsRemovedDropsAndRefillsAds() throws Exception {
        Page p = new Page().inited();
        MobileAds.fill = false;
        p.ads.setAdsRemoved(true);
        p.ads.showReward("hint"); p.idle();               // 버린 칸 대신 즉석 로드 → 실패
        assertEquals("onAdFail('hint')", p.last());
        p.ads.interstitial(); p.idle();
        assertEquals("onAdClosed('inter')", p.last());

        MobileAds.fill = true;
        p.ads.setAdsRemoved(false); p.idle();
        assertTrue(p.ads.rewardReady("hint"));
        assertTrue(p.ads.rewardReady("continue"));
    }
}
