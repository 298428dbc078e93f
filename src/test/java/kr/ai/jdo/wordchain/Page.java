package kr.ai.jdo.wordchain;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 테스트 도우미 — 앱처럼 MainActivity 를 띄우고, 페이지로 간 JS 콜백을 "fn(인자)" 꼴로 모은다.
 *  테스트 클래스에 @Config(shadows = Page.Web.class) 를 단다. */
final class Page {
    /** evaluateJavascript 로 부른 콜백을 모두 적어 두는 WebView 그림자. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        final List<String> js = new ArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String s, ValueCallback<String> cb) {
            super.evaluateJavascript(s, cb);
            js.add(s.substring(s.indexOf("') ") + 3, s.lastIndexOf("; })()")));
        }
    }

    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    final AdBridge ads = (AdBridge) shadowOf(web).getJavascriptInterface("Ads");
    final BillingBridge billing = (BillingBridge) shadowOf(web).getJavascriptInterface("Billing");
    final List<String> js = ((Web) Shadow.extract(web)).js;

    /** 지금 할 일을 다 돌린다. */
    Page idle() { shadowOf(getMainLooper()).idle(); return this; }
    /** 시계를 ms 만큼 돌린다. */
    Page later(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); return this; }
    /** 광고 SDK 초기화는 제 스레드에서 돈다: 끝나서 메인 스레드로 넘긴 일(initDone)까지 돌린다(최대 약 2초). */
    Page inited() throws Exception {
        Field done = AdBridge.class.getDeclaredField("initDone"); done.setAccessible(true);
        for (int i = 0; i < 400 && !done.getBoolean(ads); i++) { Thread.sleep(5); idle(); }
        return idle();
    }
    /** 마지막 JS 콜백. */
    String last() { return js.isEmpty() ? null : js.get(js.size() - 1); }
    /** 마지막 JS 콜백이 fn 이면 그 JSON 인자, 아니면 null. */
    JSONObject json(String fn) throws Exception {
        String c = last();
        return c != null && c.startsWith(fn + "(") ? new JSONObject(new JSONArray("[" + c.substring(fn.length() + 1, c.length() - 1) + "]").getString(0)) : null;
    }
}
