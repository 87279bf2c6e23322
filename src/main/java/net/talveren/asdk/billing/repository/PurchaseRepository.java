/*
 * Sits between the billing flow and PurchaseDatabase. Each database access opens the handle, runs
 * one operation and closes it again while holding the PurchaseDatabase.class lock, which
 * serializes access across repository instances and the background thread started by
 * storeOrderInformation. Purchase states and the result codes of commit and consume are turned
 * into localized state strings and written to orderHistory. It also keeps fetched ProductDetails
 * in memory by product id, and forwards commit and transaction-lock requests to their network
 * helpers.
 */
package net.talveren.asdk.billing.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.Commit;
import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.api.TransactionLock;
import net.talveren.asdk.billing.model.PurchaseHistoryItem;
import net.talveren.asdk.billing.model.PurchaseStatus;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.request.ResponseCallback;

public class PurchaseRepository {
    private static String TAG = "PurchaseRepository";
    private Context appContext;
    private PurchaseDatabase db;
    private HashMap<String, ProductDetails> productDetailsHashMap;

    public  interface TransactionRockListener {
        void onSuccess();

        void onFailure();
    }

    public PurchaseRepository(@NonNull Context context, @NonNull PurchaseDatabase db) {
        productDetailsHashMap = new HashMap<>();
        this.appContext = context;
        this.db = db;
    }

    /**
     * Closes the database and drops the references, so the repository must not be used afterwards.
     */
    void close() {
        this.db.close();
        this.db = null;
        this.appContext = null;
    }

    /**
     * On success the HTTP status is passed on as the commit result code. A failure whose status is
     * 200 is recorded as -3, the connection-error state; in both cases the caller's listener is
     * notified after the stored state is updated.
     */
    void commitReceipt(@NonNull final Purchase purchase, @NonNull final Commit.CommitListener responseListener) {
        Commit commit = new Commit();
        commit.request(purchase, new Commit.CommitListener() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                PurchaseRepository.this.updatePurchaseStatusCommitted(purchase, statusCode);
                responseListener.onSuccess(statusCode, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String responseBody) {
                Logger.debug(PurchaseRepository.TAG, "response code: " + statusCode + ", body: " + responseBody);
                if (statusCode == 200) {
                    PurchaseRepository.this.updatePurchaseStatusCommitted(purchase, -3);
                }
                responseListener.onFailure(statusCode, headers, responseBody);
            }
        });
    }

    void deleteTransactionLock(@Nullable final TransactionRockListener responseListener) {
        Logger.debug(TAG, "Purchase was canceled by user. Unlock the transaction");
        new TransactionLock().delete(new ResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseBody) {
                if (responseListener != null) {
                    responseListener.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String responseBody) {
                if (responseListener != null) {
                    responseListener.onFailure();
                }
            }
        });
    }

    @NonNull
    List<Purchase> getLocalPaymentPurchaseList(List<Purchase> allPurchase) {
        // Works on a copy so the caller's list is left unchanged. It walks backwards, so removing
        // an item never shifts an index that has not yet been visited. Each coin purchase it
        // removes is also marked with the coin-purchase state in the database.
        List<Purchase> localPaymentPurchaseList = new ArrayList(allPurchase);
        for (int i = allPurchase.size() - 1; i >= 0; i--) {
            if (BillingChecker.isGreeCoinPurchase(localPaymentPurchaseList.get(i))) {
                Purchase purchase = localPaymentPurchaseList.remove(i);
                updateGreeCoinPurchaseState(purchase.getOrderId());
            }
        }
        return localPaymentPurchaseList;
    }

    @NonNull
    @VisibleForTesting
    String getOrderState(@NonNull PurchaseStatus status) {
        if (status == PurchaseStatus.PURCHASED) {
            return getString("gree_order_state_sending");
        }
        if (status == PurchaseStatus.PENDING) {
            return getString("gree_order_state_pending");
        }
        if (status == PurchaseStatus.PENDING_CANCELED) {
            return getString("gree_order_state_pending_canceled");
        }
        return new StringBuilder().append(getString("gree_order_state_cancelled")).append("(").append(status.ordinal()).append(")").toString();
    }

    @Nullable
    ProductDetails getProductDetails(@NonNull String productId) {
        return this.productDetailsHashMap.get(productId);
    }

    void getProductListStart(@NonNull ProductList.UpdateListener listener) {
        ProductList.addListener(listener);
        ProductList.requestUntilSuccess(true);
    }

    /**
     * Fills the caller's list with one page of history, read under the class lock, and returns
     * whether more rows follow.
     */
    public boolean getPurchaseHistories(@NonNull ArrayList<PurchaseHistoryItem> purchaseHistoryItemList, int index, int pageSize, @Nullable String[] unfinishedStates) {
        boolean hasNext;
        synchronized (PurchaseDatabase.class) {
            this.db.openReadable();
            hasNext = this.db.queryOrderHistoryItemOrderByTimeStamp(purchaseHistoryItemList, index, pageSize, unfinishedStates);
            this.db.close();
        }
        return hasNext;
    }

    /**
     * Converts the status to its stored state string and returns the orders whose receipts pass
     * the ownership check.
     */
    List<Purchase> getPurchasesWithStatus(PurchaseStatus status) {
        synchronized (PurchaseDatabase.class) {
            this.db.openReadable();
            List<Purchase> purchases = this.db.getPurchasesWithStatusString(getOrderState(status));
            this.db.close();
            return purchases;
        }
    }

    List<Purchase> getUncompletedLocalPaymentPurchase() {
        synchronized (PurchaseDatabase.class) {
            this.db.openReadable();
            List<Purchase> purchaseList = this.db.getUncompletedLocalPaymentPurchase();
            this.db.close();
            return purchaseList;
        }
    }

    void putProductDetails(@NonNull String productId, @NonNull ProductDetails details) {
        this.productDetailsHashMap.put(productId, details);
    }

    void storeOrderInformation(final Purchase purchase) {
        Logger.debug(TAG, "storeOrderInformation : " + purchase.getOrderId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseDatabase.class) {
                    PurchaseRepository.this.storeOrderInformationImpl(purchase);
                }
            }
        }).start();
    }

    /**
     * Stores the purchase only when no verified receipt for its order id is already saved. Returns
     * true when a store has been started; the write itself happens later on another thread, which
     * waits for this lock to be released.
     */
    boolean storeOrderInformationIfNeed(@NonNull Purchase purchase) {
        Logger.debug(TAG, "storeOrderInformationIfNeed : " + purchase.getOrderId());
        synchronized (PurchaseDatabase.class) {
            this.db.openReadable();
            Purchase jsonSearchWithOrderId = this.db.queryOrderHistoryItem(purchase.getOrderId());
            this.db.close();
            if (jsonSearchWithOrderId == null) {
                storeOrderInformation(purchase);
                return true;
            }
            return false;
        }
    }

    @VisibleForTesting
    void storeOrderInformationImpl(Purchase purchase) {
        // The receipt is inserted first because its new row id becomes the jsonId link in the
        // order row; the initial state comes from the receipt's own purchase state.
        this.db.openWritable();
        long rowId = this.db.insertJSON(purchase.getOriginalJson(), purchase.getSignature());
        this.db.insertOrder(purchase.getOrderId(), BillingChecker.getProductId(purchase), ProductList.getName(BillingChecker.getProductId(purchase)), getOrderState(PurchaseStatus.fromReceiptOriginState(purchase.getOriginalJson())), purchase.getPurchaseTime(), rowId);
        this.db.close();
    }

    void updateOrderStatus(String orderId, PurchaseStatus nextStatus) {
        updatePurchaseStatusStringIntoDB(orderId, getOrderState(nextStatus));
    }

    /**
     * For PURCHASED or PENDING receipts the code picks the state: -3 gives connection error, -2
     * gives cancelled "(J)", -1 gives complete-sync with the order id appended, and 0 gives
     * complete-sync for PURCHASED but no change for PENDING. Any other code is logged and ignored.
     * Other receipt statuses always become cancelled plus the ordinal.
     */
    void updatePurchaseStatusCommitted(Purchase purchase, int errorCode) {
        String newOrderState;
        PurchaseStatus status = PurchaseStatus.fromReceiptOriginState(purchase.getOriginalJson());
        if (status == PurchaseStatus.PURCHASED || status == PurchaseStatus.PENDING) {
            switch (errorCode) {
                case -3:
                    newOrderState = getString("gree_order_state_connection_error");
                    break;
                case -2:
                    newOrderState = new StringBuilder().append(getString("gree_order_state_cancelled")).append("(J)").toString();
                    break;
                case -1:
                    newOrderState = new StringBuilder().append(getString("gree_order_state_complete_sync")).append("(").append(purchase.getOrderId()).append(")").toString();
                    break;
                case 0:
                    if (status != PurchaseStatus.PURCHASED) {
                        return;
                    }
                    newOrderState = getString("gree_order_state_complete_sync");
                    break;
                default:
                    Logger.warn(TAG, "illegal commit status: " + errorCode);
                    return;
            }
        } else {
            newOrderState = new StringBuilder().append(getString("gree_order_state_cancelled")).append("(").append(status.ordinal()).append(")").toString();
        }
        updatePurchaseStatusStringIntoDB(purchase.getOrderId(), newOrderState);
    }

    void updatePurchaseStatusConsumed(@NonNull Purchase purchase, int errorCode) {
        // -2 leaves the stored state unchanged; -1 appends the order id to the complete string,
        // and every other code stores it as it is.
        if (errorCode != -2) {
            String orderState = getString("gree_order_state_complete");
            if (errorCode == -1) {
                orderState = orderState + "(" + purchase.getOrderId() + ")";
            }
            updatePurchaseStatusStringIntoDB(purchase.getOrderId(), orderState);
        }
    }

    @VisibleForTesting
    void updatePurchaseStatusStringIntoDB(String orderId, String orderState) {
        synchronized (PurchaseDatabase.class) {
            this.db.openWritable();
            this.db.updatePurchaseState(orderId, orderState);
            this.db.close();
        }
    }

    private void updateGreeCoinPurchaseState(String orderId) {
        synchronized (PurchaseDatabase.class) {
            this.db.openWritable();
            this.db.updatePurchaseState(orderId, getString("gree_order_state_gree_coin_purchase"));
            this.db.close();
        }
    }

    @NonNull
    private String getString(@NonNull String resourceName) {
        return this.appContext.getString(ResourceIds.getStringId(resourceName));
    }
}
