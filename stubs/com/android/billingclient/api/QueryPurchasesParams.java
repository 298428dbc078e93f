// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String type;
    private QueryPurchasesParams(String type) { this.type = type; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String type;
        public Builder setProductType(String type) { this.type = type; return this; }
        /**
         * A missing product type is accepted; the real builder throws.
         */
        public QueryPurchasesParams build() { return new QueryPurchasesParams(type); }
    }
}
