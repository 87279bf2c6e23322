/*
 * Stores purchase receipts in a local SQLite database with two tables: orderHistory, keyed by
 * order id, and jsonHistory, which holds the raw receipt JSON and signature. Each order row points
 * to its receipt row through its jsonId column. Every read that builds a Purchase goes through
 * queryJSONRow to follow that link, then asks ReceiptChecker whether the receipt really belongs to
 * the order id before returning it. All of this shares the single handle in mDb; after close() a
 * caller must call openReadable() or openWritable() before querying again.
 */
package net.talveren.asdk.billing.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.PurchaseHistoryItem;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.billing.util.ReceiptChecker;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;

import org.json.JSONException;

public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Projection order used by every order query; the *_INDEX constants are positions in this
     * array, not in the table's creation order, where state comes second.
     */
    public static final String[] ORDER_HISTORY_COLUMNS = new String[]{"_id", "productId", "productName", "state", "purchaseTime", "jsonId"};
    public static final int ORDER_ID_INDEX = 0;
    public static final int ORDER_JSON_ID_INDEX = 5;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";
    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    public static final int PURCHASE_TIME_INDEX = 4;
    private static final String TAG = "PurchaseDatabase";
    /**
     * jsonId is the autoincrement key that orderHistory.jsonId refers to; JSON_ID_INDEX,
     * JSON_INDEX and SIGNATURE_INDEX are positions in this array.
     */
    public static final String[] JSON_HISTORY_COLUMNS = new String[]{"jsonId", "json", "signature"};
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;
    public static final int STATE_INDEX = 3;
    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Replaced by openReadable/openWritable once the previous handle has been closed.
     */
    private SQLiteDatabase mDb;
    private ReceiptChecker mReceiptChecker;

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, PurchaseDatabase.DATABASE_NAME, null, PurchaseDatabase.DATABASE_VERSION);
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // The creation order of the columns differs from ORDER_HISTORY_COLUMNS; reads still
            // line up because every query names its columns explicitly.
            db.execSQL("CREATE TABLE orderHistory(" + PurchaseDatabase.ORDER_HISTORY_COLUMNS[0] + " TEXT PRIMARY KEY, " + PurchaseDatabase.ORDER_HISTORY_COLUMNS[3] + " TEXT, " + PurchaseDatabase.ORDER_HISTORY_COLUMNS[1] + " TEXT, " + PurchaseDatabase.ORDER_HISTORY_COLUMNS[2] + " TEXT, " + PurchaseDatabase.ORDER_HISTORY_COLUMNS[4] + " INTEGER," + PurchaseDatabase.ORDER_HISTORY_COLUMNS[5] + " INTEGER)");
            db.execSQL("CREATE TABLE jsonHistory(" + PurchaseDatabase.JSON_HISTORY_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PurchaseDatabase.JSON_HISTORY_COLUMNS[1] + " TEXT, " + PurchaseDatabase.JSON_HISTORY_COLUMNS[2] + " TEXT)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both tables are dropped and recreated, so any stored receipts and order history are
            // discarded on a version change.
            if (oldVersion != newVersion) {
                Logger.warn(PurchaseDatabase.TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS orderHistory");
                db.execSQL("DROP TABLE IF EXISTS jsonHistory");
                createPurchaseTable(db);
            }
        }
    }

    public PurchaseDatabase(Context context) {
        this.mContext = context;
        this.mDatabaseHelper = new DatabaseHelper(this.mContext);
        // Opening the database here runs onCreate on first use, so both tables exist before any
        // method is called.
        this.mDb = this.mDatabaseHelper.getWritableDatabase();
        this.mReceiptChecker = new ReceiptChecker();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    PurchaseDatabase(Context context, ReceiptChecker receiptChecker) {
        this.mContext = context;
        this.mDatabaseHelper = new DatabaseHelper(this.mContext);
        this.mDb = this.mDatabaseHelper.getWritableDatabase();
        this.mReceiptChecker = receiptChecker;
    }

    /**
     * Joins the names with commas and trims the trailing one, e.g. {"jsonId","json","signature"}
     * gives "jsonId,json,signature"; an empty array gives "".
     */
    private String columnStringOf(String[] columns) {
        String result = "";
        for (String column : columns) {
            result = result + column + ",";
        }
        if (result.endsWith(",")) {
            return result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True only when state equals the localized "sending" or "connection error" string; any other
     * state, and null, count as completed.
     */
    public static boolean isUncompletedOrder(Context context, String state) {
        if (state == null) {
            return false;
        }

        if(state.equals(context.getString(ResourceIds.getStringId("gree_order_state_sending")))||
                state.equals(context.getString(ResourceIds.getStringId("gree_order_state_connection_error")))){
            return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing on SQLiteException, so every caller checks for null; a
     * returned cursor must be closed by the caller.
     */
    private Cursor queryOrderHistoryItem(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try {
            return this.mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME, ORDER_HISTORY_COLUMNS, selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLiteException e) {
            Logger.printStackTrace(TAG, e);
            return null;
        }
    }

    private synchronized void updateProductName(String orderId, String productName) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[2], productName);
        this.mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, ORDER_HISTORY_COLUMNS[0] + "=?", new String[]{orderId});
    }

    public synchronized void close() {
        this.mDatabaseHelper.close();
    }

    @NonNull
    List<Purchase> getPurchasesWithStatusString(String state) {
        List<Purchase> arrayList = new ArrayList();
        Cursor cursor = queryOrderHistoryItem(ORDER_HISTORY_COLUMNS[3] + "=?", new String[]{state}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String orderId = cursor.getString(0);
                    Cursor receiptCursor = queryJSONRow(orderId);
                    if (receiptCursor != null) {
                        try {
                            receiptCursor.moveToFirst();
                            String receipt = receiptCursor.getString(1);
                            if (this.mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) {
                                arrayList.add(new Purchase(receipt, receiptCursor.getString(2)));
                            }
                        } catch (JSONException e) {
                            Logger.printStackTrace(TAG, e);
                        } finally {
                            receiptCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return arrayList;
    }

    @NonNull
    public synchronized List<Purchase> getUncompletedLocalPaymentPurchase() {
        return getUncompletedPurchase(false);
    }

    @NonNull
    public synchronized List<Purchase> getUncompletedPurchase(boolean isIncludeCoin) {
        List<Purchase> arrayList;
        arrayList = new ArrayList();
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String orderId = cursor.getString(0);
                    Cursor receiptCursor = queryJSONRow(orderId);
                    if (receiptCursor != null) {
                        try {
                            receiptCursor.moveToFirst();
                            String receipt = receiptCursor.getString(1);
                            if (this.mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) {
                                String state = cursor.getString(3);
                                // Index 3 is state and index 1 is productId in the projection.
                                if (isUncompletedOrder(this.mContext, state) && (isIncludeCoin || !BillingChecker.isGreeCoinProductId(cursor.getString(1)))) {
                                    arrayList.add(new Purchase(receipt, receiptCursor.getString(2)));
                                }
                            }
                        } catch (JSONException e) {
                            Logger.printStackTrace(TAG, e);
                        } finally {
                            receiptCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * No jsonId is supplied, so each call creates a new row with the next autoincrement id; the
     * return value is that row id, or -1 when the insert fails.
     */
    public synchronized long insertJSON(String json, String signature) {
        ContentValues values;
        values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[1], json);
        values.put(JSON_HISTORY_COLUMNS[2], signature);
        return this.mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, values);
    }

    /**
     * replace() keys on the _id primary key, so storing the same order id again overwrites the
     * earlier row instead of adding a second one.
     */
    public synchronized void insertOrder(String orderId, String productId, String productName, String state, long purchaseTime, long jodId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[0], orderId);
        values.put(ORDER_HISTORY_COLUMNS[1], productId);
        values.put(ORDER_HISTORY_COLUMNS[2], productName);
        values.put(ORDER_HISTORY_COLUMNS[3], state);
        values.put(ORDER_HISTORY_COLUMNS[4], Long.valueOf(purchaseTime));
        values.put(ORDER_HISTORY_COLUMNS[5], Long.valueOf(jodId));
        if (this.mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, values) == -1) {
            Logger.warn(TAG, "order insertion failed.");
        }
    }

    /**
     * Reopens only when no usable handle exists; an already open handle is kept as it is.
     */
    public synchronized void openReadable() {
        if (this.mDb == null || !this.mDb.isOpen()) {
            this.mDb = this.mDatabaseHelper.getReadableDatabase();
        }
    }

    public synchronized void openWritable() {
        if (this.mDb == null || !this.mDb.isOpen()) {
            this.mDb = this.mDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Returns every order row in no set order; the caller closes the cursor, and it is null on
     * SQLiteException.
     */
    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHistoryItem(null, null, null, null, null);
    }

    /**
     * Two-step lookup: first reads the order's jsonId, then selects that jsonHistory row. Returns
     * null when the order id is not stored or a query throws; otherwise the caller must close the
     * returned cursor.
     */
    public synchronized Cursor queryJSONRow(String historyId) {
        Cursor receiptCursor;
        Cursor cursor = null;
        try {
            receiptCursor = this.mDb.rawQuery("SELECT " + ORDER_HISTORY_COLUMNS[5] + " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME + " WHERE " + ORDER_HISTORY_COLUMNS[0] + "=?", new String[]{String.valueOf(historyId)});
            receiptCursor.moveToFirst();
            String jsonId = null;
            // moveToFirst on an empty result leaves no row to read, so the count is checked before
            // getString.
            if (receiptCursor.getCount() != 0) {
                jsonId = receiptCursor.getString(0);
            }
            receiptCursor.close();
            if (jsonId != null) {
                cursor = this.mDb.rawQuery("SELECT " + columnStringOf(JSON_HISTORY_COLUMNS) + " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME + " WHERE " + JSON_HISTORY_COLUMNS[0] + "=?", new String[]{jsonId});
            }
        } catch (SQLiteException e) {
            Logger.printStackTrace(TAG, e);
        }
        return cursor;
    }

    @Nullable
    Purchase queryOrderHistoryItem(String historyId) {
        Cursor cursor = queryJSONRow(historyId);
        if (cursor != null) {
            try {
                cursor.moveToNext();
                String receipt = cursor.getString(1);
                if (this.mReceiptChecker.setReceipt(receipt).isMyOrder(historyId)) {
                    return new Purchase(receipt, cursor.getString(2));
                }
            } catch (JSONException e) {
                Logger.printStackTrace(TAG, e);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Fills historyItemList with one page of orders, newest purchaseTime first, counting only
     * orders whose receipt passes the ownership check. The first offset matching orders are
     * skipped and at most count are added. Returns true when the cursor still has a row after the
     * page, whether or not that row would pass the check.
     */
    public synchronized boolean queryOrderHistoryItemOrderByTimeStamp(@NonNull ArrayList<PurchaseHistoryItem> historyItemList, int offset, int count, @Nullable String[] unfinishedStates) {
        boolean result = false;
        // The selection has exactly two placeholders, so unfinishedStates must hold two states; a
        // null array lists orders in every state.
        Cursor cursor = queryOrderHistoryItem(unfinishedStates != null ? "not " + ORDER_HISTORY_COLUMNS[3] + " in (?, ?)" : null, unfinishedStates, null, null, ORDER_HISTORY_COLUMNS[4] + " Desc");
        if (cursor != null) {
            int pageEndIndex = offset + count;
            int index = 0;
            // offset advances with each added item until the page end is reached
            while (offset < pageEndIndex && cursor.moveToNext()) {
                String orderId = cursor.getString(0);
                Cursor receiptCursor = queryJSONRow(orderId);
                if (receiptCursor != null) {
                    receiptCursor.moveToFirst();
                    try {
                        // index counts matching orders seen so far. With offset 2 and count 2, the
                        // first two matches give index 1 and 2 and are skipped; the third and
                        // fourth are added, which raises offset to 4 and ends the loop.
                        if (this.mReceiptChecker.setReceipt(receiptCursor.getString(1)).isMyOrder(orderId) && offset < ++index) {
                            offset++;
                            historyItemList.add(new PurchaseHistoryItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
                        }
                    } catch (JSONException e) {
                        Logger.printStackTrace(TAG, e);
                    }
                    receiptCursor.close();
                }
            }
            // Looks one row past the page to tell the caller whether another page may exist.
            if (cursor.moveToNext()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    @Nullable
    String queryStatusString(@NonNull String orderId) {
        Cursor cursor = queryOrderHistoryItem(ORDER_HISTORY_COLUMNS[0] + "=?", new String[]{orderId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getString(3);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Fills in missing product names from ProductList. Names are collected into a map first, and
     * the updates run only after the read cursor is closed.
     */
    public synchronized void updateProductNames() {
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            Map<String, String> productNameMap = new HashMap();
            while (cursor.moveToNext()) {
                if (cursor.getString(2) == null) {
                    productNameMap.put(cursor.getString(0), ProductList.getName(cursor.getString(1)));
                }
            }
            cursor.close();
            for (Map.Entry<String, String> entry : productNameMap.entrySet()) {
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Overwrites only the state column; when no row has this order id, nothing changes.
     */
    public synchronized void updatePurchaseState(String orderId, String nextState) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[3], nextState);
        this.mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, ORDER_HISTORY_COLUMNS[0] + "=?", new String[]{orderId});
    }
}
