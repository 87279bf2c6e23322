/*
 * Stand-in for PurchasesResponseListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the purchases owned.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
