/*
 * Stand-in for AcknowledgePurchaseResponseListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the outcome of an acknowledge.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
