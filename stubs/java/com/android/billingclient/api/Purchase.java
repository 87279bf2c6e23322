/*
 * Stand-in for Purchase of Google Play Billing (com.android.billingclient, not on Maven
 * Central): one purchase, read from its original JSON (orderId, productId, purchaseTime,
 * purchaseState 0 purchased / 4 pending, purchaseToken, acknowledged, obfuscatedAccountId, and
 * developerPayload on receipts of the older in-app billing).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /**
     * @return 1 purchased, 2 pending, 0 unspecified (the JSON's purchaseState 0 and 4 map to 1
     *         and 2)
     */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * @return the payload of an older in-app billing receipt; "" for purchases of this client
     */
    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        // Only productId is read; the library also reads a productIds array holding several
        // products.
        List<String> products = new ArrayList<>();
        if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
