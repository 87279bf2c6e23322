/*
 * Decides whether a purchase receipt with a given order ID belongs to the user reported by
 * ApiStrings. setReceipt parses the receipt JSON and has to be called before isMyOrder, which
 * picks one of three formats by its keys: an "orders" array, a single order with a Base64 account
 * ID, or a single order with a developer payload. JSON errors are logged and treated as not
 * matching.
 */
package net.talveren.asdk.billing.util;

import androidx.annotation.NonNull;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.core.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptChecker {
    private final static String TAG = ReceiptChecker.class.getSimpleName();
    /**
     * Parsed receipt; stays null until setReceipt succeeds.
     */
    private JSONObject jsonObject;

    public ReceiptChecker() {
    }

    /**
     * For the array format the result is true as soon as any entry matches, and later entries are
     * skipped.
     */
    public boolean isMyOrder(@NonNull String orderId) {
        boolean isMyOrder = false;

        try {
            if (jsonObject.has("orders")) {
                // old format with an array of orders
                JSONArray orders = jsonObject.getJSONArray("orders");
                int count = orders.length();

                Logger.debug(TAG, "old format order count : " + count);

                for (int i = 0; i < count; ++i) {
                    isMyOrder = isMyOrderImpl(orderId, orders.getJSONObject(i));
                    if (isMyOrder) {
                        break;
                    }
                }
            } else {
                if (jsonObject.has("obfuscatedAccountId")) {
                    // PBL v3 format
                    Logger.debug(TAG, "PBL v3 format order");

                    isMyOrder = isMyOrderAttrs(orderId, jsonObject);
                } else {
                    // IAB v3 format
                    Logger.debug(TAG, "IAB v3 format order");
                    isMyOrder = isMyOrderImpl(orderId, jsonObject);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }

        return isMyOrder;
    }

    /**
     * Matches when the order ID is equal and the Base64-decoded account ID equals the current user
     * ID; a missing orderId or account key, or a decode returning null, gives false.
     */
    boolean isMyOrderAttrs(
            String orderId,
            JSONObject jsonObject) {
        try {
            if (orderId.equals(jsonObject.getString("orderId"))) {
                String accountId = Base64Util.decodeString(jsonObject.getString("obfuscatedAccountId"));

                if (accountId != null) {
                    if (accountId.equals(ApiStrings.getUserId())) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * The order ID must be equal first. An order without a readable developerPayload is accepted,
     * and otherwise the payload only has to contain the user ID as a substring: the payload
     * "uid=123;x" matches user "123".
     */
    boolean isMyOrderImpl(
            String orderId,
            JSONObject jsonObject) {
        String developerPayload;

        try {
            if (!orderId.equals(jsonObject.getString("orderId"))) {
                return false;
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());

            return false;
        }

        try {
            developerPayload = jsonObject.getString("developerPayload");
        } catch (Throwable t) {
            // an order without a readable developer payload is accepted
            return true;
        }

        if (developerPayload != null) {
            if (developerPayload.contains(ApiStrings.getUserId())) {
                return true;
            }

            return false;
        }

        return true;
    }

    @NonNull
    public ReceiptChecker setReceipt(@NonNull String receipt)
            throws JSONException {
        // A malformed receipt throws before the assignment, so any earlier receipt is kept;
        // returning this allows new ReceiptChecker().setReceipt(r).isMyOrder(id).
        jsonObject = new JSONObject(receipt);

        return this;
    }
}
