package kr.ai.jdo.wordchain;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 광고(AdMob) 브리지 — 전면/보상형 광고를 미리 로드해 두고 JS 요청에 따라 보여 준다.
 *
 * 제어 규칙:
 *  - 로드 실패 직후 즉시 재요청하지 않고 백오프(5/10/20/40초)로 최대 4번 재시도.
 *  - 표시한 뒤에는 다음 광고를 바로 다시 로드.
 *  - 결과는 JS 콜백(onAdShown/onAdReward/onAdFail/onAdClosed)으로 알린다.
 */
public class AdBridge implements BillingBridge.AdsSwitch {

    public AdBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        // 저장된 광고 제거 상태 복원
        this.noAds = BillingBridge.adsRemoved(act);
        // 광고를 보일 때만 SDK 를 초기화하고 미리 로드해 둔다.
        if (!noAds) ensureInit(() -> refill());
    }

    private final Activity act; private final WebView web;
    private volatile boolean noAds;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 광고 단위 아이디
    private static final String UNIT_HINT     = "ca-app-pub-3940256099942544/5224354917";
    private static final String UNIT_CONTINUE = "ca-app-pub-3940256099942544/5224354917";
    private static final String UNIT_INTER    = "ca-app-pub-3940256099942544/1033173712";

    private final Slot slotHint    = new Slot("hint",     UNIT_HINT);
    private final Slot slotContinue= new Slot("continue", UNIT_CONTINUE);
    private InterstitialAd inter;
    private boolean interLoading=false; private int interTries=0; private long interNextAt=0;

    // SDK 초기화는 한 번만 시작하고, 끝나기 전에 들어온 작업은 모아 두었다가 ui 스레드에서 실행한다.
    private boolean initStarted=false; private boolean initDone=false; private final List<Runnable> afterInit=new ArrayList<Runnable>();

    private void ensureInit(Runnable then){ if(initDone){ then.run(); return; } afterInit.add(then);
        if(initStarted) return;
        initStarted=true;
        new Thread(() -> { MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(emulatorTestIds()).build());
            MobileAds.initialize(act, st -> ui.post(() -> { initDone=true; List<Runnable> todo=new ArrayList<Runnable>(afterInit); afterInit.clear(); for(Runnable r:todo) r.run(); }));
        }).start(); }

    // 에뮬레이터면 이 기기를 테스트 기기로 등록한다(android_id 의 MD5 대문자 hex). 실기기면 빈 목록.
    private List<String> emulatorTestIds(){
        String fp = String.valueOf(Build.FINGERPRINT), hw = String.valueOf(Build.HARDWARE);
        boolean emu = fp.startsWith("generic") || fp.contains("emulator") || fp.contains("sdk_gphone")
                || hw.contains("ranchu") || hw.contains("goldfish");
        if(!emu) return Collections.emptyList();
        try {
            String id = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] b = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02X", x));
            return Collections.singletonList(sb.toString());
        } catch (Exception e) { return Collections.emptyList(); }
    }

    private static final class Slot{ final String tag, unit; volatile RewardedAd ad; int tries=0; boolean loading=false; long nextAt=0; Slot(String tag,String unit){this.tag=tag;this.unit=unit;} }

    private static final int MAX_TRIES=4; private static final long RETRY_BASE=5000;
    // 재시도 간격: 5/10/20/40초.
    private long backoff(int n){ return RETRY_BASE * (1L<<n); }

    private Slot slot(String tag){ if("hint".equals(tag))return slotHint; if("continue".equals(tag))return slotContinue; return null; }

    /** 소진된 쪽 채우기 */
    public void refill(){ if(noAds||!initDone) return; loadInter(); loadReward(slotHint); loadReward(slotContinue); }

    private void loadInter(){
        if(noAds || inter!=null || interLoading) return;
        if(System.currentTimeMillis()<interNextAt) return;
        interLoading=true;
        InterstitialAd.load(act, UNIT_INTER, new AdRequest.Builder().build(), new InterstitialAdLoadCallback(){
            @Override public void onAdLoaded(InterstitialAd ad){ inter=ad; interLoading=false; interTries=0; interNextAt=0; }
            @Override public void onAdFailedToLoad(LoadAdError e){
                inter=null; interLoading=false;
                if(interTries<MAX_TRIES){ long d=backoff(interTries++); interNextAt=System.currentTimeMillis()+d; ui.postDelayed(()->loadInter(), 50+d); }
            }
        });
    }

    /** 전면 광고 표시 — 광고 제거 상태거나 준비된 광고가 없으면 바로 onAdClosed.
     *  닫히거나 표시에 실패하면 다음 광고를 다시 로드하고 onAdClosed. */
    @JavascriptInterface public void interstitial(){
        ui.post(() -> {
            if(noAds){ toJs("onAdClosed","inter"); return; }
            InterstitialAd ad=inter;
            if(ad==null){ loadInter(); toJs("onAdClosed","inter"); return; }
            inter=null;
            ad.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override public void onAdDismissedFullScreenContent(){ loadInter(); toJs("onAdClosed","inter"); }
                @Override public void onAdFailedToShowFullScreenContent(AdError e){ loadInter(); toJs("onAdClosed","inter"); }
            });
            ad.show(act);
        });
    }

    private void loadReward(Slot s){
        if(noAds || s.ad!=null || s.loading) return;
        if(System.currentTimeMillis()<s.nextAt) return;
        s.loading=true;
        RewardedAd.load(act, s.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback(){
            @Override public void onAdLoaded(RewardedAd ad){ s.ad=ad; s.loading=false; s.tries=0; s.nextAt=0; }
            @Override public void onAdFailedToLoad(LoadAdError e){
                s.ad=null; s.loading=false;
                if(s.tries<MAX_TRIES){ long d=backoff(s.tries++); s.nextAt=System.currentTimeMillis()+d; ui.postDelayed(()->loadReward(s), 50+d); }
            }
        });
    }

    /** 보상형 광고 준비 여부 — 비어 있으면 로드를 걸어 두고 false. */
    @JavascriptInterface public boolean rewardReady(String tag){
        Slot s=slot(tag); if(s==null) return false;
        if(noAds) return true;                              // 광고 제거 상태면 showReward 가 즉석 로드로 처리
        if(s.ad==null) ui.post(()->loadReward(s));
        return s.ad!=null;
    }

    /** 보상형 광고 표시 — 준비된 광고가 없으면 onAdFail, 광고 제거 상태면 그때 로드해서 보여 준다. */
    @JavascriptInterface public void showReward(String tag){
        ui.post(() -> {
            Slot s = slot(tag);
            if (s==null){ toJs("onAdFail", tag); return; }
            RewardedAd ad = s.ad;
            if (ad==null && noAds){ loadThenShow(s, tag); return; }
            if (ad == null){ loadReward(s); toJs("onAdFail", tag); return; }
            s.ad = null;                                 // 한 번만 쓴다
            showLoaded(s, ad, tag);
        });
    }

    /** 로드된 보상형 광고 표시 — 보상을 받고 닫으면 onAdReward, 아니면 onAdFail. */
    private void showLoaded(Slot s, RewardedAd ad, String tag){
        final boolean[] earned={false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override public void onAdShowedFullScreenContent(){ toJs("onAdShown", tag); }
            @Override public void onAdDismissedFullScreenContent(){ loadReward(s); toJs(earned[0] ? "onAdReward" : "onAdFail", tag); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e){ loadReward(s); toJs("onAdFail", tag); }
        });
        ad.show(act, rw -> earned[0]=true);
    }

    /** 즉석 로드 후 표시 */
    private void loadThenShow(Slot s, String tag){
        ensureInit(() -> RewardedAd.load(act, s.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback(){
            @Override public void onAdLoaded(RewardedAd ad){ showLoaded(s, ad, tag); }
            @Override public void onAdFailedToLoad(LoadAdError e){ toJs("onAdFail", tag); }
        }));
    }

    /** JS 콜백 호출 — tag 에서 작은따옴표와 역슬래시를 빼서 문자열 리터럴이 깨지지 않게 한다. */
    private void toJs(String fn, String tag){ String t=(tag==null)?"":tag.replace("'","").replace("\\",""); ui.post(()-> web.evaluateJavascript("(function(){ if (typeof "+fn+" === 'function') "+fn+"('"+t+"'); })()",null)); }

    /** 광고 제거 상태 전환 — 켜면 로드된 광고를 버리고, 끄면 다시 초기화·로드. */
    @Override public void setAdsRemoved(boolean removed){
        if(removed==noAds) return;
        noAds=removed;
        if(removed){ inter=null; slotHint.ad=null; slotContinue.ad=null; }
        else ensureInit(() -> refill());
    }

    public void onDestroy(){ ui.removeCallbacksAndMessages(null); }
}
