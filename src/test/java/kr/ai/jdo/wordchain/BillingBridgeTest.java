/*
 * Tests BillingBridge inside a real MainActivity against the in-memory BillingClient. That client
 * keeps its catalogue and purchases in static fields, so every client in the process shares them.
 * Each test resets the store, builds a Page, idles the main looper so that posted billing replies
 * run, and then reads the last onBillingQuery or onBillingState call the page received. owned()
 * checks what the store itself holds.
 */
package kr.ai.jdo.wordchain;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.Web.class)
public class BillingBridgeTest {

    /**
     * The store is static, so this reset clears purchases and any armed outcome left by an earlier
     * test, then lists PRODUCT at ₩1,100.
     */
    @Before public void store() { BillingClient.newStore(BillingBridge.PRODUCT, "₩1,100"); }

    /** 상점에 남은 구매 — 같은 기기의 다른 결제 클라이언트로 조회한다. */
    private static List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        // This is a second client with a no-op listener. It reads the same static store, so it
        // sees purchases made through the bridge's client.
        BillingClient c = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, l) -> {})
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        // The connection is started only to make the client ready, because the store returns an
        // empty list to a client that is not ready.
        c.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {}
            @Override public void onBillingServiceDisconnected() {}
        });
        c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (r, l) -> out.addAll(l));
        // The reply is posted to the main looper, so out stays empty until this idle runs it.
        shadowOf(getMainLooper()).idle();
        return out;
    }

    /**
     * Returns the purchases array as compact JSON text, for exact string comparison.
     */
    private static String purchases(JSONObject q) throws Exception { return q.getJSONArray("purchases").toString(); }

    /** state: 상품이 카탈로그에 있으면 준비됨과 가격을 알리고, 없으면 준비 안 됨. */
    @Test public void stateIsReadyWithPriceOnlyWhenProductIsSold() {
        // Idling runs the setup and product-details replies that were posted during startup.
        Page p = new Page().idle();
        assertEquals("{\"ready\":true,\"price\":\"₩1,100\"}", p.billing.state());
        // The same state is pushed to the page as a quoted JSON string.
        assertTrue(p.js.contains("onBillingState(" + JSONObject.quote(p.billing.state()) + ")"));

        BillingClient.newStore();
        assertEquals("{\"ready\":false,\"price\":\"\"}", new Page().idle().billing.state());
    }

    /** buy: 미결제면 cancel, 결제되면 확인 처리 후 PURCHASED 로 보고하고 lastQuery 에 남긴다. */
    @Test public void buyReportsCancelThenPurchaseAndAcknowledgesIt() throws Exception {
        Page p = new Page().idle();
        // With no armed outcome, the store ends the flow as USER_CANCELED, which is reported as
        // reason cancel.
        p.billing.buy(); p.idle();
        assertEquals("{\"ok\":false,\"reason\":\"cancel\",\"purchases\":[]}", p.json("onBillingQuery").toString());

        // Arms one successful launch only; the store resets the outcome after that purchase.
        BillingClient.nextFlow(Purchase.PurchaseState.PURCHASED);
        p.billing.buy(); p.idle();
        JSONObject q = p.json("onBillingQuery");
        assertTrue(q.getBoolean("ok"));
        assertEquals("[{\"product\":\"remove_ads\",\"state\":\"PURCHASED\"}]", purchases(q));
        assertEquals(q.toString(), p.billing.lastQuery());
        assertTrue(owned().get(0).isAcknowledged());

        // 이미 가진 상품을 또 사면 다시 조회해서 그대로 PURCHASED
        p.js.clear();
        // The store now answers ITEM_ALREADY_OWNED (7), and the report must match q exactly.
        p.billing.buy(); p.idle();
        assertEquals(q.toString(), p.json("onBillingQuery").toString());
    }

    /** buy: 보류된 결제는 PENDING 으로 보고하고 확인 처리하지 않는다. */
    @Test public void pendingPurchaseIsListedButNotAcknowledged() throws Exception {
        Page p = new Page().idle();
        BillingClient.nextFlow(Purchase.PurchaseState.PENDING);
        p.billing.buy(); p.idle();
        assertEquals("[{\"product\":\"remove_ads\",\"state\":\"PENDING\"}]", purchases(p.json("onBillingQuery")));
        assertFalse(owned().get(0).isAcknowledged());
    }

    /** buy: 연결 전이거나 상품 정보가 없으면 not ready, 결제 화면을 못 열면 launch 코드. */
    @Test public void buyWithoutProductOrConnectionIsNotReady() throws Exception {
        BillingClient.newStore();
        Page p = new Page().idle();
        p.billing.buy(); p.idle();
        assertEquals("not ready", p.json("onBillingQuery").getString("reason"));

        BillingClient.newStore(BillingBridge.PRODUCT, "₩1,100");
        p = new Page().idle();
        // The page already holds product details, but the launch finds no catalogue entry and
        // returns ITEM_UNAVAILABLE (4), which gives the reason launch 4.
        BillingClient.newStore();                         // 상품이 판매 중단됨
        p.billing.buy(); p.idle();
        assertEquals("launch 4", p.json("onBillingQuery").getString("reason"));
    }

    /** restore: 가진 구매를 다시 알리고, 연결이 끊겼으면 offline 을 알린 뒤 다시 연결한다. */
    @Test public void restoreListsOwnedPurchasesOrReconnects() throws Exception {
        BillingClient.nextFlow(Purchase.PurchaseState.PURCHASED);
        Page p = new Page().idle();
        p.billing.buy(); p.idle();
        p.js.clear();
        p.billing.restore(); p.idle();
        assertEquals("[{\"product\":\"remove_ads\",\"state\":\"PURCHASED\"}]", purchases(p.json("onBillingQuery")));

        p.activity.pause().stop().destroy();              // onDestroy 가 연결을 끊는다
        p.js.clear();
        p.billing.restore(); p.idle();
        // get(0) is used rather than last() because reconnecting can push more callbacks after the
        // offline report.
        assertEquals("onBillingQuery(" + JSONObject.quote("{\"ok\":false,\"reason\":\"offline\",\"purchases\":[]}") + ")", p.js.get(0));
        assertEquals("{\"ready\":true,\"price\":\"₩1,100\"}", p.billing.state());   // 다시 연결됐다
    }

    /** onResume: 돌아오면 구매 내역을 다시 조회한다. */
    @Test public void resumeQueriesPurchasesAgain() {
        Page p = new Page().idle();
        p.js.clear();
        // Pausing and resuming runs MainActivity.onResume, which calls billing.onResume.
        p.activity.pause().resume(); p.idle();
        assertTrue(p.last().startsWith("onBillingQuery("));
    }

    /** setNoAds: 저장되고(새 브리지도 읽는다) 광고를 끈다. 예전 prefs 는 새 키로 옮긴다. */
    @Test public void noAdsIsSavedAndSwitchesAdsOff() throws Exception {
        // inited waits for AdBridge's SDK start-up, so the interstitial call below acts on an
        // initialised bridge.
        Page p = new Page().inited();
        p.billing.setNoAds(true); p.idle();
        // A fresh bridge with no AdBridge reads the flag back from preferences.
        assertTrue(new BillingBridge(p.activity.get(), new WebView(p.activity.get()), null).savedNoAds());
        p.ads.interstitial(); p.idle();
        assertEquals("onAdClosed('inter')", p.last());   // 광고 없이 바로 닫힘

        Context ctx = RuntimeEnvironment.getApplication();
        // Only the old file's owned flag is left set, so the asserts check that adsRemoved reads
        // it and writes no_ads.
        ctx.getSharedPreferences("billing", Context.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences("wordchain.billing", Context.MODE_PRIVATE).edit().putBoolean("owned", true).commit();
        assertTrue(BillingBridge.adsRemoved(ctx));
        assertTrue(ctx.getSharedPreferences("billing", Context.MODE_PRIVATE).getBoolean("no_ads", false));
    }
}
