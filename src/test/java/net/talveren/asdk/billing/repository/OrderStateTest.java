/*
 * Builds Play store receipts by hand and runs them through PurchaseRepository against the app's
 * purchase database. Each order is stored, committed through commitReceipt and sometimes marked
 * consumed. After each step the test reads back the order's state string with a fresh read of the
 * database. The commit outcome, a status or an HTTP failure, is captured from the listener by a
 * blocking helper. A second test fills the table with orders in mixed states, users and products
 * and checks which orders are picked for resending, and in what order.
 */
package net.talveren.asdk.billing.repository;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.Commit;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The states an order takes in purchase.db as it is stored, committed (the payment server's
 * statuses 0, -1, -2, -3) and consumed, and which orders are resent.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStateTest {

    private Context context;
    private PurchaseDatabase database;
    private PurchaseRepository repository;

    @Before
    public void setUp() {
        // User 1001 is the signed-in user; the receipt for 1002 in the second test belongs to
        // someone else.
        SignedIn.as("1001", 2);
        context = RuntimeEnvironment.getApplication();
        database = new PurchaseDatabase(context);
        repository = new PurchaseRepository(context, database);
    }

    @Test
    public void commitStatusesSetTheOrderState() throws Exception {
        Purchase paid = purchase("GPA.paid", "item.gem100", 0, "1001", true);
        repository.storeOrderInformationImpl(paid);
        assertEquals("送信待ち", state("GPA.paid"));
        // Status 0 moves a stored order into the sent state; marking it consumed with 0 then
        // completes it.
        assertEquals("0", commit(paid));
        assertEquals("送信済み", state("GPA.paid"));
        repository.updatePurchaseStatusConsumed(paid, 0);
        assertEquals("購入完了", state("GPA.paid"));

        assertEquals("-1", commit(paid));
        // Status -1 gives the same sent and complete states, with the order id added in brackets.
        assertEquals("送信済み(GPA.paid)", state("GPA.paid"));
        repository.updatePurchaseStatusConsumed(paid, -1);
        assertEquals("購入完了(GPA.paid)", state("GPA.paid"));

        Purchase unreadable = purchase("GPA.unreadable", null, 0, "1001", true);
        repository.storeOrderInformationImpl(unreadable);
        // A receipt with no productId gets status -2 and the cancelled state marked J.
        assertEquals("-2", commit(unreadable));
        assertEquals("キャンセル(J)", state("GPA.unreadable"));

        Purchase forged = purchase("GPA.forged", "item.gem100", 0, "1001", false);
        repository.storeOrderInformationImpl(forged);
        // A receipt whose signature does not match reaches onFailure with HTTP 200 and leaves the
        // order in the network-error state.
        assertEquals("failed 200", commit(forged));
        assertEquals("通信エラー", state("GPA.forged"));

        Purchase pending = purchase("GPA.pending", "item.gem500", 4, "1001", true);
        repository.storeOrderInformationImpl(pending);
        // purchaseState 4 commits with status 0 but is stored in its own pending-payment state
        // rather than the sent state.
        assertEquals("0", commit(pending));
        assertEquals("支払い保留中", state("GPA.pending"));
    }

    @Test
    public void onlyThisUsersUnsentOrdersAreResent() throws Exception {
        repository.storeOrderInformationImpl(purchase("GPA.sending", "item.gem100", 0, "1001", true));
        repository.storeOrderInformationImpl(purchase("GPA.failed", "item.gem100", 0, "1001", true));
        repository.updatePurchaseStatusStringIntoDB("GPA.failed", "通信エラー");
        repository.storeOrderInformationImpl(purchase("GPA.done", "item.gem100", 0, "1001", true));
        repository.updatePurchaseStatusStringIntoDB("GPA.done", "購入完了");
        repository.storeOrderInformationImpl(purchase("GPA.pending", "item.gem100", 4, "1001", true));
        repository.storeOrderInformationImpl(purchase("GPA.other", "item.gem100", 0, "1002", true));
        repository.storeOrderInformationImpl(purchase("GPA.coin", BillingChecker.GREE_COIN_PRODUCT_IDS.get(0), 0, "1001", true));

        List<String> resent = new ArrayList<>();
        for (Purchase purchase : repository.getUncompletedLocalPaymentPurchase()) {
            resent.add(purchase.getOrderId());
        }
        // Only orders still waiting to be sent or left at a network error are resent, in the order
        // they were stored. The completed order, the pending one, the other user's order and the
        // coin product are all excluded.
        assertEquals(List.of("GPA.sending", "GPA.failed"), resent);
    }

    /**
     * @return the commit status, or "failed" and the HTTP status
     */
    private String commit(Purchase purchase) {
        // A one-slot array, because the anonymous listener can only write to a final local; Wait
        // polls until either callback fills it.
        String[] outcome = new String[1];
        repository.commitReceipt(purchase, new Commit.CommitListener() {
            @Override
            public void onSuccess(int status, String results) {
                outcome[0] = String.valueOf(status);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String errorBody) {
                outcome[0] = "failed " + statusCode;
            }
        });
        Wait.until(() -> outcome[0] != null);
        return outcome[0];
    }

    private String state(String orderId) {
        // The database is opened and closed around each query, so every read sees the repository's
        // latest write.
        database.openReadable();
        String state = database.queryStatusString(orderId);
        database.close();
        return state;
    }

    /**
     * A receipt as the Play store gives it, signed as the payment server checks (or not).
     */
    private static Purchase purchase(String orderId, String productId, int state, String userId, boolean signed)
            throws Exception {
        // productId is left out entirely when null. The account id is the user id in Base64, which
        // is how an order is tied to a user.
        String json = "{\"orderId\":\"" + orderId + "\"," + (productId == null ? "" : "\"productId\":\"" + productId + "\",")
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":true,\"obfuscatedAccountId\":\""
                + Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP) + "\"}";
        // The signature is the Base64 SHA-256 digest of the JSON. An unsigned receipt hashes the
        // JSON plus a trailing space, so its digest no longer matches the body.
        String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
                (signed ? json : json + " ").getBytes("UTF-8")), Base64.NO_WRAP);
        return new Purchase(json, signature);
    }
}
