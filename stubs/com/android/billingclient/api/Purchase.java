// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    /**
     * UNSPECIFIED_STATE (0) is missing here, unlike in the real class.
     */
    public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }

    private final String product, token;
    private final int state;
    volatile boolean acknowledged;
    Purchase(String product, String token, int state) { this.product = product; this.token = token; this.state = state; }
    public int getPurchaseState() { return state; }
    public boolean isAcknowledged() { return acknowledged; }
    public List<String> getProducts() { return Collections.singletonList(product); }
    public String getPurchaseToken() { return token; }
}
