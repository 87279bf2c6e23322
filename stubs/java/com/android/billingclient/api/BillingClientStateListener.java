/*
 * Stand-in for BillingClientStateListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the outcome
 * of BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
