/*
 * Stand-in for PurchasesUpdatedListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the outcome of a purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
