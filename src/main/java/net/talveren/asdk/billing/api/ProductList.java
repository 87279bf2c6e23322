/*
 * Keeps a static, process-wide cache of the server's product list and uses it to answer name,
 * price and product-detail queries by product ID. The cache is filled by requestUntilSuccess,
 * which hands BillingResource.repeat a task that posts to the product-list URL and replaces the
 * cache with each response it can parse. Product IDs that had no name are queued in
 * sNamelessOrderIds. A response that includes one of them removes it from the queue and notifies
 * the registered UpdateListeners.
 */
package net.talveren.asdk.billing.api;

import androidx.annotation.NonNull;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.talveren.asdk.billing.repository.BillingResource;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductList API. request api to get unknown product name.
 */
public class ProductList {
    private static final String TAG = "ProductList";

    /**
     * Pending product IDs, added only by requestUntilSuccess(String). Both writers lock on the
     * list itself, and the response handler removes an ID once the product list includes it.
     */
    private static ArrayList<String> sNamelessOrderIds = new ArrayList<String>();

    /**
     * A synchronized list makes add and remove atomic, but walking it still needs the explicit
     * lock that notifyUpdate takes.
     */
    private static List<UpdateListener> sListener = Collections.synchronizedList(new ArrayList<UpdateListener>());

    /*
     * 以下、レスポンスを格納するデータ構造
     */

    public static class Response {
        public Product[] mProducts;

        /**
         * A null string throws. If the JSON has no "products" array, mProducts stays null. Missing
         * fields become null for the name and ID, and 0 for the price.
         */
        public static Response fromJson(String json) throws JSONException {
            Response req = new Response();

            if (json == null) {
                throw new JSONException("parameter is null.");
            }

            JSONObject data = new JSONObject(json);
            JSONArray array = data.optJSONArray("products");
            if (array != null) {
                req.mProducts = new Product[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    req.mProducts[i] = new Product();
                    JSONObject root = array.optJSONObject(i);

                    req.mProducts[i].mDisplayName = root.optString("displayName", null);
                    req.mProducts[i].mTotalPrice = root.optDouble("totalPrice", 0);
                    req.mProducts[i].mProductId = root.optString("productId", null);
                }
            }
            return req;
        }
    }

    public static class Product {
        public String mDisplayName; // 商品名
        public double mTotalPrice;  // 価格
        public String mProductId;   // 商品ID
    }

    /*
     * 以下、商品名・価格のcache実装
     */

    private static Response sProductList = null;

    /**
     * Returns null when no list is cached yet or the ID is not in it.
     */
    public static String getName(String product) {
        Product item = getProduct(product);
        if (item == null) return null;
        return item.mDisplayName;
    }

    public static String getPrice(String product) {
        Product item = getProduct(product);
        if (item == null) return null;
        // Formats the double with String.valueOf, so 120 becomes "120.0", and a product with no
        // totalPrice gives "0.0".
        return String.valueOf(item.mTotalPrice);
    }

    private static Product getProduct(String product) {
        if (product == null) {
            return null;
        }

        // Copied to a local first, so a response that replaces sProductList during the loop cannot
        // switch lists halfway through.
        Response req = sProductList;
        if (req != null) {
            // Linear search; if an ID appears twice, the first entry wins.
            for (Product p : req.mProducts) {
                if (product.equals(p.mProductId))
                    return p;
            }
        }
        return null;
    }

    @NonNull
    public static List<QueryProductDetailsParams.Product> getProductList() {
        ArrayList<QueryProductDetailsParams.Product> result = new ArrayList<>();
        Response req = sProductList;
        if (req != null) {
            for (Product p : req.mProducts) {
                result.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(p.mProductId)
                        .setProductType("inapp")
                        .build());
            }
        }
        return result;
    }

    /*
     * 表示可能なproductIDリストを取得次第notifyする。query時はsProductListとsNamelessOrderIdsが変更される。
     */
    public interface UpdateListener {
        void onUpdate();
    }

    public static void addListener(UpdateListener listener) {
        sListener.add(listener);
    }

    public static void removeListener(UpdateListener listener) {
        sListener.remove(listener);
    }

    private static void notifyUpdate() {
        synchronized (sListener) {
            for (UpdateListener listener : sListener) {
                listener.onUpdate();
            }
        }
    }

    /**
     * Set to false at the start of each attempt, and set to true only when a response parses.
     */
    public static void requestUntilSuccess(boolean notify) {
        BillingResource.repeat(new Callable<Boolean>() {
            private boolean success = false;

            @Override
            public Boolean call() {
                success = false;

                AuthService authService = DependencyInjector.get(AuthService.class);
                // Without stored credentials, the attempt ends early and no request is sent.
                if (!authService.hasStoredCredentials()) {
                    return false;
                }

                JsonRequests request = new JsonRequests();
                String url = BillingUrl.getProductListUrl();

                ResponseCallback<String> callback = new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> headers, String body) {
                        List<String> hasProperty = new ArrayList<>();
                        try {
                            Response req = Response.fromJson(body);
                            if (req != null) {
                                success = true;
                                // The whole cache is replaced, so products missing from this
                                // response are no longer found by getName or getPrice.
                                sProductList = req;

                                synchronized (sNamelessOrderIds) {
                                    // For example, if pending is ["a","b"] and the response lists
                                    // "a" and "c", then hasProperty becomes ["a"], only "b" stays
                                    // pending, and listeners are notified because hasProperty is
                                    // not empty.
                                    for (String o : sNamelessOrderIds) {
                                        for(Product p : req.mProducts) {
                                            if (o.equals(p.mProductId)) {
                                                hasProperty.add(o);
                                            }
                                        }
                                    }

                                    for (String o : hasProperty) {
                                        sNamelessOrderIds.remove(o);
                                    }
                                }

                                // With notify false, listeners hear of the update only when it
                                // resolved at least one pending ID.
                                if (notify || !hasProperty.isEmpty()) {
                                    notifyUpdate();
                                }
                            }
                        } catch (JSONException json) {
                            Logger.printStackTrace(TAG, json);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> headers, String body) {
                        // do nothing now.
                    }
                };
                request.postJsonUnauthenticated(url, 0, null, true, callback);

                // The attempt counts as done only when a response was parsed and no pending IDs
                // remain.
                return success && sNamelessOrderIds.isEmpty();
            }
        });
    }

    public static void requestUntilSuccess(String productId) {
        // Adding an ID and checking for it share one lock, so the same ID is never queued or
        // requested twice.
        synchronized (sNamelessOrderIds) {
            if (sNamelessOrderIds.contains(productId)) {
                return; // 既にリクエスト中
            }
            sNamelessOrderIds.add(productId);
        }

        Logger.debug(TAG, "request product list to get unknown product name.");
        // Passes false, so listeners are woken only when the response names one of the pending
        // IDs.
        requestUntilSuccess(false);
    }
}
