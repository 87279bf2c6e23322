/*
 * Stand-in for QueryPurchasesParams of Google Play Billing (com.android.billingclient, not on Maven
 * Central): the product type ("inapp") whose owned purchases
 * BillingClient.queryPurchasesAsync lists.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }

    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
