/*
 * Connects to Google Play Billing for the single in-app product, tracks connection and price, and
 * queries and acknowledges purchases. Results reach the WebView as JSON strings through the JS
 * callbacks onBillingState and onBillingQuery. The constructor starts the connection, and a
 * successful setup triggers both the product query and the purchase query. Purchase updates,
 * restore and resume all funnel into queryPurchases and then report. Only setNoAds writes the
 * saved no-ads flag and forwards it to the AdsSwitch; purchase reports leave that decision to JS.
 */
package kr.ai.jdo.wordchain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 인앱결제 브리지 — 광고 제거 상품 구매와 복원.
 *
 * JS 인터페이스:
 *   state      → {"ready":…, "price":…}
 *   lastQuery  → 마지막으로 성공한 구매 조회 결과.
 *               {"ok":…, "reason":…, "purchases":[{"product":…,"state":"PURCHASED|PENDING|OTHER"}]}
 *   buy        → launchBillingFlow. 결과 보고는 onPurchasesUpdated 가 한다.
 *   restore    → queryPurchasesAsync 로 구매 내역을 다시 조회.
 *   savedNoAds → 저장된 무광고 상태.
 *   setNoAds(bool) → noAds prefs 를 쓰고 AdBridge.setAdsRemoved 호출.
 */
public class BillingBridge implements PurchasesUpdatedListener {

    /**
     * Used both as the queried product id and as the filter for which purchases get acknowledged.
     */
    public static final String PRODUCT = "remove_ads";
    private static final String PREFS = "billing", K_NO_ADS = "no_ads";
    /**
     * Read only by adsRemoved, to migrate a flag saved under the older prefs name and key.
     */
    private static final String OLD_PREFS = "wordchain.billing", OLD_K = "owned";

    /**
     * AdBridge implements this; setNoAds invokes it on the main thread.
     */
    public interface AdsSwitch { void setAdsRemoved(boolean removed); }

    private final Activity act;
    private final WebView web;
    private final BillingClient client;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AdsSwitch ads;

    /**
     * These fields are volatile because JavascriptInterface methods run on a WebView background
     * thread, while the billing callbacks write them.
     */
    private volatile boolean connected = false;
    private volatile ProductDetails details;
    private volatile String price = "";
    /**
     * Stays null when the product has no offer, and then buy launches the flow without an offer
     * token.
     */
    private volatile String offerToken = null;     // 첫 번째 offer 의 토큰 (구매 시 setOfferToken)
    /**
     * Stays empty until the first successful query; failed or offline reports never overwrite it.
     */
    private volatile String lastQuery = "";        // 마지막으로 성공한 조회 JSON

    /**
     * Counts manual reconnects after a disconnect and resets to 0 on a successful setup.
     */
    private int connectTries = 0;

    /** 저장된 광고 제거 상태 조회 — 새 키가 없으면 예전 prefs 에서 옮겨 온다. */
    public static boolean adsRemoved(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An existing new key wins even when false, so an explicit later false is not overridden
        // by the old key.
        if (p.contains(K_NO_ADS)) return p.getBoolean(K_NO_ADS, false);
        // 예전 prefs 키에서 이전
        boolean legacy = ctx.getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE).getBoolean(OLD_K, false);
        // Only a true legacy value is copied, so a false legacy value leaves the key absent and
        // the old prefs are checked again on every call.
        if (legacy) p.edit().putBoolean(K_NO_ADS, true).apply();
        return legacy;
    }

    public BillingBridge(Activity act, WebView web, AdsSwitch ads) {
        this.act = act;
        this.web = web;
        this.ads = ads;
        // Automatic reconnection is enabled here, and connect still schedules its own limited
        // retries on disconnect.
        this.client = BillingClient.newBuilder(act)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        connect();
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true; connectTries = 0;
                    queryProduct();
                    queryPurchases(); // 기존 구매 복원
                } else { connected = false; pushState(); }
            }
            @Override public void onBillingServiceDisconnected() {
                connected = false; pushState();
                // 직접 재연결도 백오프로 몇 번 시도한다.
                if (connectTries < 3) {
                    // Delays are 5000 << 0, 1, 2, giving 5 s, 10 s and 20 s; after three retries
                    // it stops until onResume or restore calls connect.
                    long d = 5000L << connectTries++;
                    ui.postDelayed(BillingBridge.this::connect, d);
                }
            }
        });
    }

    private void queryProduct() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                .build();
        // Details, price and token are replaced only when a product came back, so a failed
        // re-query keeps the earlier price; the state is pushed either way.
        client.queryProductDetailsAsync(params, (r, result) -> {
            ProductDetails d = null;
            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && result != null) {
                List<ProductDetails> list = result.getProductDetailsList();
                if (list != null && !list.isEmpty()) d = list.get(0);
            }
            if (d != null) {
                // Prefers the first entry of the offer list and falls back to the single offer
                // getter.
                ProductDetails.OneTimePurchaseOfferDetails o = offerOf(d);
                details = d;
                price = (o != null && o.getFormattedPrice() != null) ? o.getFormattedPrice() : "";
                offerToken = (o == null) ? null : o.getOfferToken();
            }
            pushState();
        });
    }

    private static ProductDetails.OneTimePurchaseOfferDetails offerOf(ProductDetails d) {
        List<ProductDetails.OneTimePurchaseOfferDetails> list = d.getOneTimePurchaseOfferDetailsList();
        if (list != null && !list.isEmpty()) return list.get(0);
        return d.getOneTimePurchaseOfferDetails();
    }

    private void queryPurchases() {
        // An offline report has ok false, so lastQuery keeps the last good result.
        if (!client.isReady()) { report(false, "offline", null); return; }
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (r, list) -> {
                    // Counts as success only when the code is OK and a list is present; otherwise
                    // the reason reads like "code 6".
                    boolean ok = (r.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null);
                    report(ok, ok ? "" : ("code " + r.getResponseCode()), list);
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        int code = r.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            // Purchases from the update are acknowledged first, and then a full query reports the
            // complete current state rather than just this batch.
            if (purchases != null) for (Purchase p : purchases) acknowledgeIfNeeded(p);
            queryPurchases(); // 최신 구매 상태를 보고
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 이미 보유: 구매 내역을 다시 조회
            queryPurchases();
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is reported with ok false, so JS hears about it but lastQuery is unchanged.
            report(false, "cancel", null);
        } else {
            report(false, "code " + code, null);
        }
    }

    /** 구매 조회 결과를 JSON 으로 JS 에 전달하고, 성공이면 lastQuery 에 남긴다. */
    private void report(boolean ok, String reason, List<Purchase> list) {
        // Example output is
        // {"ok":true,"reason":"","purchases":[{"product":"remove_ads","state":"PURCHASED"}]}. A
        // JSON exception is swallowed, and then no callback fires.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            o.put("reason", reason == null ? "" : reason);
            JSONArray arr = new JSONArray();
            if (ok && list != null) {
                for (Purchase p : list) {
                    acknowledgeIfNeeded(p); // 확인되지 않은 구매는 확인 처리
                    String st = p.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "PURCHASED"
                            : p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "PENDING" : "OTHER";
                    // A purchase holding several product ids yields one entry per id, all with the
                    // same state.
                    for (String id : p.getProducts()) {
                        JSONObject e = new JSONObject();
                        e.put("product", id);
                        e.put("state", st);
                        arr.put(e);
                    }
                }
            }
            o.put("purchases", arr);
            String s = o.toString();
            if (ok) lastQuery = s; // 성공한 조회만 저장
            toJs("onBillingQuery", s);
        } catch (Exception ignored) {}
    }

    private void acknowledgeIfNeeded(Purchase p) {
        // Pending or already acknowledged purchases are skipped; a pending one gets acknowledged
        // by a later query once it reads PURCHASED.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || p.isAcknowledged()) return;
        // Purchases of other products are left alone.
        if (!p.getProducts().contains(PRODUCT)) return;
        client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                ackResult -> { /* 실패하면 다음 조회 때 다시 시도된다 */ });
    }

    // ===== @JavascriptInterface =====
    @JavascriptInterface public String state() { return stateJson(); }

    @JavascriptInterface public String lastQuery() { return lastQuery; }

    /**
     * This may also perform the legacy migration write inside adsRemoved.
     */
    @JavascriptInterface public boolean savedNoAds() { return adsRemoved(act); }

    @JavascriptInterface public void setNoAds(boolean on) {
        // The flag is saved at once on the calling thread, while the ad switch is posted so
        // AdBridge changes its state on the main thread.
        act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_NO_ADS, on).apply();
        ui.post(() -> { if (ads != null) ads.setAdsRemoved(on); });
    }

    @JavascriptInterface public void buy() {
        ui.post(() -> {
            ProductDetails d = details;
            // Fails fast when disconnected or before product details have loaded, reporting the
            // reason "not ready".
            if (!client.isReady() || d == null) { report(false, "not ready", null); return; }
            BillingFlowParams.ProductDetailsParams.Builder pb = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
            if (offerToken != null) pb.setOfferToken(offerToken);
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pb.build()))
                    .build();
            BillingResult r = client.launchBillingFlow(act, params);
            // Only launch errors are reported here; the outcome of a flow that started arrives
            // later in onPurchasesUpdated.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                report(false, "launch " + r.getResponseCode(), null);
            }
        });
    }

    @JavascriptInterface public void restore() {
        ui.post(() -> {
            // When not ready, JS gets "offline" at once and a reconnect starts; that reconnect's
            // setup queries purchases again if it succeeds.
            if (client.isReady()) queryPurchases();
            else { report(false, "offline", null); connect(); }
        });
    }

    // ===== helpers =====
    private String stateJson() {
        try {
            JSONObject o = new JSONObject();
            // An empty price counts as not ready even when details exist, so JS never shows a buy
            // button without a price.
            boolean ready = connected && client.isReady() && details != null && price != null && !price.isEmpty();
            o.put("ready", ready);
            o.put("price", ready ? price : "");
            return o.toString();
        } catch (Exception e) { return "{\"ready\":false,\"price\":\"\"}"; }
    }
    private void pushState() { toJs("onBillingState", stateJson()); }

    /** JS 콜백 호출 — 인자는 JSONObject.quote 로 문자열 리터럴로 감싼다. */
    private void toJs(String fn, String json) {
        // JSONObject.quote makes the JSON text a JS string literal, so the callback receives a
        // string to parse; fn is inserted unquoted.
        ui.post(() -> web.evaluateJavascript(
                "(function(){ if (typeof " + fn + " === 'function') " + fn + "(" + JSONObject.quote(json) + "); })()", null));
    }

    /** 앱 복귀 시 구매 상태 재조회, 연결이 끊겼으면 재연결. */
    public void onResume() { if (client.isReady()) queryPurchases(); else connect(); }

    /**
     * Removing callbacks drops pending reconnects and queued JS pushes, and errors from
     * endConnection are ignored.
     */
    public void onDestroy() { ui.removeCallbacksAndMessages(null); try { client.endConnection(); } catch (Exception ignored) {} }
}
