/*
 * Stand-in for BillingClient of Google Play Billing (com.android.billingclient, not on Maven
 * Central). It answers as a store where nothing is paid: every product asked for is offered at no
 * price, a purchase flow ends as cancelled by the user, and no purchase is owned. A test that
 * calls setNextPurchase makes the next purchase flow end with a purchase instead (a pending one is
 * paid or lapses when the test calls settlePendingPurchase); that purchase is
 * owned (queryPurchasesAsync lists it) until it is consumed, and its JSON carries orderId,
 * productId, purchaseTime, purchaseState, purchaseToken, acknowledged and the obfuscatedAccountId
 * given to the flow. Every answer arrives on the main thread, after the call has returned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    /** Response codes the code reads. */
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /** JSON purchaseState values of a purchase and of a pending purchase. */
    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_PENDING = 4;

    private static final String PRODUCT_TYPE_INAPP = "inapp";
    /**
     * Every product is offered at this price, where the library gives the price the store sets for
     * it.
     */
    private static final String NO_PRICE = "¥0";

    /**
     * The purchases this device owns and has not consumed, as their JSON. Shared by all clients,
     * as the store is.
     */
    private static final List<JSONObject> sOwnedPurchases = new ArrayList<>();
    /** The JSON purchaseState the next purchase flow ends with; null: the user cancels it. */
    private static Integer sNextPurchaseState;

    /**
     * For tests: the next purchase flow ends with a purchase in this state
     * ({@link #PURCHASE_STATE_PURCHASED} or {@link #PURCHASE_STATE_PENDING}) instead of being
     * cancelled.
     */
    public static synchronized void setNextPurchase(int purchaseState) {
        sNextPurchaseState = purchaseState;
    }

    /**
     * For tests: the store settles the pending purchase of this product, as when the buyer pays
     * (paid: it becomes purchased) or the payment lapses (it is no longer owned).
     */
    public static synchronized void settlePendingPurchase(String productId, boolean paid) {
        JSONObject json = findOwned("productId", productId);
        if (json == null || json.optInt("purchaseState") != PURCHASE_STATE_PENDING) {
            throw new IllegalStateException("no pending purchase of " + productId);
        }
        if (paid) {
            putField(json, "purchaseState", PURCHASE_STATE_PURCHASED);
        } else {
            sOwnedPurchases.remove(json);
        }
    }

    /**
     * For tests: forgets the owned purchases and the next purchase.
     */
    public static synchronized void reset() {
        sOwnedPurchases.clear();
        sNextPurchaseState = null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Pending purchases are always reported by this stand-in.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No listener is required here; the library's build() throws without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    protected BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == OK ? "" : "response code " + responseCode);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(OK));
            }
        });
    }

    public void endConnection() {
        // Only drops answers not yet delivered; later calls on this client still answer, unlike
        // the library, where an ended client reports the service as disconnected.
        handler.removeCallbacksAndMessages(null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, NO_PRICE));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(OK), details);
            }
        });
    }

    /**
     * Opens the flow for the first product of the params. It ends, through the
     * PurchasesUpdatedListener, as cancelled by the user; as "already owned" when the product is
     * owned; or with the purchase a test set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final int code;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (findOwned("productId", productId) != null) {
                code = ITEM_ALREADY_OWNED;
                purchases = null;
            } else if (sNextPurchaseState == null) {
                code = USER_CANCELED;
                purchases = null;
            } else {
                JSONObject json = newPurchaseJson(productId, sNextPurchaseState,
                        params.obfuscatedAccountId);
                sNextPurchaseState = null;
                sOwnedPurchases.add(json);
                code = OK;
                purchases = Collections.singletonList(toPurchase(json));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(code), purchases);
            }
        });
        return result(OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (PRODUCT_TYPE_INAPP.equals(params.productType)) {
                for (JSONObject json : sOwnedPurchases) {
                    purchases.add(toPurchase(json));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(OK), purchases);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            JSONObject json = findOwned("purchaseToken", params.purchaseToken);
            if (json != null) {
                putField(json, "acknowledged", true);
                code = OK;
            } else {
                code = ITEM_NOT_OWNED;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            JSONObject json = findOwned("purchaseToken", params.purchaseToken);
            code = sOwnedPurchases.remove(json) ? OK : ITEM_NOT_OWNED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    private static JSONObject findOwned(String key, String value) {
        for (JSONObject json : sOwnedPurchases) {
            if (json.optString(key).equals(value)) {
                return json;
            }
        }
        return null;
    }

    private static JSONObject newPurchaseJson(String productId, int purchaseState,
            String obfuscatedAccountId) {
        JSONObject json = new JSONObject();
        putField(json, "orderId", "GPA." + UUID.randomUUID());
        putField(json, "productId", productId);
        putField(json, "purchaseTime", System.currentTimeMillis());
        putField(json, "purchaseState", purchaseState);
        putField(json, "purchaseToken", UUID.randomUUID().toString());
        putField(json, "acknowledged", false);
        putField(json, "obfuscatedAccountId", obfuscatedAccountId);
        return json;
    }

    private static void putField(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The signature is the Base64 SHA-256 of the JSON, so a receipt server can tell an altered
     * receipt.
     */
    private static Purchase toPurchase(JSONObject json) {
        String originalJson = json.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
