/*
 * Stand-in for ConsumeResponseListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the outcome of a consume.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
