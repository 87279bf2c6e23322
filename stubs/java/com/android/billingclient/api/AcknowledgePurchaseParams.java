/*
 * Stand-in for AcknowledgePurchaseParams of Google Play Billing (com.android.billingclient, not on Maven
 * Central): the purchase BillingClient.acknowledgePurchase acknowledges.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
