// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String token;
    private AcknowledgePurchaseParams(String token) { this.token = token; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;
        public Builder setPurchaseToken(String token) { this.token = token; return this; }
        /**
         * build accepts a missing token; the real builder throws.
         */
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(token); }
    }
}
