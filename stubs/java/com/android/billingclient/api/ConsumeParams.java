/*
 * Stand-in for ConsumeParams of Google Play Billing (com.android.billingclient, not on Maven
 * Central): the purchase BillingClient.consumeAsync consumes.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
