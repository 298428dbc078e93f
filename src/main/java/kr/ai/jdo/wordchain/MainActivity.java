/*
 * Shows the bundled game page in one JavaScript-enabled WebView and exposes an AdBridge and a
 * BillingBridge to it as the window objects Ads and Billing. Resume and destroy are passed on to
 * both bridges.
 */
package kr.ai.jdo.wordchain;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** 시작 화면 — WebView 하나에 광고·결제 브리지를 붙이고 페이지를 연다. */
public class MainActivity extends Activity {

    private AdBridge ads; private BillingBridge billing;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        ads = new AdBridge(this, web);
        billing = new BillingBridge(this, web, ads);   // 구매로 광고를 끄는 스위치는 AdBridge
        web.addJavascriptInterface(ads, "Ads");
        web.addJavascriptInterface(billing, "Billing");
        // The interfaces are registered before this load because WebView only injects them into
        // pages loaded afterwards.
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onResume() { super.onResume(); billing.onResume(); ads.refill(); }

    @Override protected void onDestroy() { ads.onDestroy(); billing.onDestroy(); super.onDestroy(); }
}
