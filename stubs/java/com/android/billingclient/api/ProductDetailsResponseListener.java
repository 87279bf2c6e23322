/*
 * Stand-in for ProductDetailsResponseListener of Google Play Billing
 * (com.android.billingclient, not on Maven Central): receives the details of the products queried.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
