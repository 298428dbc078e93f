// 대역(stand-in): Play Billing Library. 구글 플레이 대신 메모리 안의 상점. 결제는 미결제로 끝나고, 테스트만 nextFlow 로 바꾼다.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode { int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8; }
    public interface ProductType { String INAPP = "inapp"; }

    // 상품 → 가격, 보유 구매, 다음 결제 결과(0: 미결제)
    private static final Map<String, String> catalogue = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextState = 0, tokens = 0;

    /** 테스트 전용: 새 상점(상품, 가격, …). */
    public static synchronized void newStore(String... productAndPrice) {
        catalogue.clear(); owned.clear(); nextState = 0;
        for (int i = 0; i + 1 < productAndPrice.length; i += 2) catalogue.put(productAndPrice[i], productAndPrice[i + 1]);
    }

    /** 테스트 전용: 다음 결제 한 번을 PURCHASED 나 PENDING 으로 끝낸다. */
    public static synchronized void nextFlow(int purchaseState) { nextState = purchaseState; }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper()); // 라이브러리처럼 답은 메인 스레드로
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }
    public static Builder newBuilder(Context ctx) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Both options are ignored and build runs no checks, whereas the real builder requires
         * pending purchases to be enabled and a listener to be set.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    /**
     * Here the client is ready at once and setup always reports OK. The real client connects to
     * Play asynchronously, can fail, and is ready only after setup.
     */
    public void startConnection(BillingClientStateListener l) { ready = true; main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK))); }
    public void endConnection() { ready = false; }
    public boolean isReady() { return ready; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.products)
                if (ready && ProductType.INAPP.equals(p.type) && catalogue.containsKey(p.id)) found.add(new ProductDetails(p.id, catalogue.get(p.id)));
        }
        BillingResult r = result();
        main.post(() -> l.onProductDetailsResponse(r, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) { if (ready && ProductType.INAPP.equals(params.type)) list.addAll(owned); }
        BillingResult r = result();
        main.post(() -> l.onQueryPurchasesResponse(r, list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = ready ? find(params.token, true) : null;
        if (p != null) p.acknowledged = true;
        BillingResult r = p != null ? result() : new BillingResult(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    /** 결제 화면 — 시작하지 못하면 그 코드를 돌려주고, 시작하면 결과는 PurchasesUpdatedListener 로 온다. */
    public BillingResult launchBillingFlow(Activity act, BillingFlowParams params) {
        if (!ready) return result();
        // The activity is ignored; no purchase screen is shown.
        String id = params.products.get(0).details.productId;
        List<Purchase> bought = new ArrayList<>();
        int code;
        synchronized (BillingClient.class) {
            if (!catalogue.containsKey(id)) return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            if (find(id, false) != null) code = BillingResponseCode.ITEM_ALREADY_OWNED;
            else if (nextState == 0) code = BillingResponseCode.USER_CANCELED;
            else {
                bought.add(new Purchase(id, "token-" + (++tokens), nextState));
                owned.addAll(bought); nextState = 0; code = BillingResponseCode.OK;
            }
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), bought.isEmpty() ? null : bought));
        return result();
    }

    private static synchronized Purchase find(String key, boolean byToken) {
        for (Purchase p : owned) if (key.equals(byToken ? p.getPurchaseToken() : p.getProducts().get(0))) return p;
        return null;
    }
    private BillingResult result() { return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED); }
}
