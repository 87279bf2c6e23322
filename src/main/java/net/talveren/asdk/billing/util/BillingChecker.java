/*
 * Recognises coin purchases by taking a purchase's first product ID and matching it exactly
 * against a fixed list of coin product IDs, with debug logging at each step.
 */
package net.talveren.asdk.billing.util;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.talveren.asdk.core.Logger;

public class BillingChecker {
    private final static String TAG = BillingChecker.class.getSimpleName();

    /**
     * Coin product IDs, read-only; matching is exact, so a suffixed ID such as the ".1" variants
     * is a separate entry and is not matched by its base ID.
     */
    public final static List<String> GREE_COIN_PRODUCT_IDS = Collections
            .unmodifiableList(Arrays.asList(
                    "jp.gree.greeapp.item.coin100",
                    "jp.gree.greeapp.item.coin300",
                    "jp.gree.greeapp.item.coin500",
                    "jp.gree.greeapp.item.coin1000",
                    "jp.gree.greeapp.item.coin2000",
                    "jp.gree.greeapp.item.coin3000",
                    "jp.gree.greeapp.item.coin5000",
                    "jp.gree.greeapp.item.coin10000",
                    "jp.gree.greeapp.item.coin100.1",
                    "jp.gree.greeapp.item.coin300.1",
                    "jp.gree.greeapp.item.coin500.1",
                    "jp.gree.greeapp.item.coin8000"
            ));

    /**
     * Only the first product of a multi-product purchase is used; an empty string rather than null
     * is returned for a purchase with no products, so callers can compare it without a null check.
     */
    public static String getProductId(Purchase purchase) {
        List<String> skuList = purchase.getProducts();

        if(skuList == null || skuList.isEmpty()) {
            return "";
        }

        return skuList.get(0);
    }

    /**
     * Linear, case-sensitive scan; a null ID gives false because equals(null) is false for every
     * entry.
     */
    public static boolean isGreeCoinProductId(String productId) {
        Logger.debug(TAG, "[isGreeCoinProductId] product ID : " + productId);

        for(int i = 0; i < GREE_COIN_PRODUCT_IDS.size(); i++) {
            if(GREE_COIN_PRODUCT_IDS.get(i).equals(productId)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isGreeCoinPurchase(Purchase purchase) {
        String productId = getProductId(purchase);
        Logger.debug(TAG, "[isGreeCoinPurchase] product ID : " + productId);

        // An empty ID from getProductId matches no entry, so a purchase without products is never
        // a coin purchase.
        return isGreeCoinProductId(productId);
    }
}
