// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    final String productId;
    private final OneTimePurchaseOfferDetails offer;
    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        // The offer token is just "offer:" plus the id; real tokens come from Play.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, "offer:" + productId);
    }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return Collections.singletonList(offer); }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price, token;
        OneTimePurchaseOfferDetails(String price, String token) { this.price = price; this.token = token; }
        public String getFormattedPrice() { return price; }
        public String getOfferToken() { return token; }
    }
}
