/*
 * Opens PurchaseHistoryActivity over a purchase.db seeded in setUp with orders of two users, and
 * checks the page it builds in its web view: the template loaded through loadDataWithBaseURL,
 * paging through the see_more command, and the contact form posted for one order. Two tests
 * replace the BillingResource instance with an anonymous subclass that controls whether the page's
 * files look ready, and restore the earlier instance in finally. Every test stores its screen's
 * controller in opened, and close() destroys that screen unless the test already did.
 */
package net.talveren.asdk.billing.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.android.pf.greeapp1a.LauncherActivity;
import net.talveren.asdk.billing.repository.BillingResource;
import net.talveren.asdk.billing.repository.PurchaseDatabase;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The purchase history screen (PurchaseHistoryActivity): the downloaded template filled from
 * purchase.db, and the contact form of one order.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    /**
     * Used to show that viewing history sends no commit, even though user 1002 has an order not
     * yet sent.
     */
    private static final String COMMIT = "POST payment.platform.example/?mode=once&act=google_pbl_commit";

    private Context context;
    /**
     * close() dereferences this after each test, so every test must assign it.
     */
    private ActivityController<PurchaseHistoryActivity> opened;

    @Before
    public void setUp() {
        StandInServer.start();
        BillingClient.reset();
        SignedIn.as("1001", 2);
        context = RuntimeEnvironment.getApplication();
        // Twelve complete orders of this user, one pending, and another user's order not sent yet.
        for (int i = 1; i <= 12; i++) {
            // Purchase times 1 to 12 rise with the order number, so the order of the rows is
            // fixed. The same time goes into the receipt JSON.
            store("GPA.h" + i, "1001", "購入完了", i);
        }
        store("GPA.pending", "1001", "支払い保留中", 13);
        store("GPA.other", "1002", "送信待ち", 14);
    }

    /**
     * The screen leaves, as it would: it stops listening to product list updates.
     */
    @After
    public void close() {
        // showHistoryWith and the leaving test destroy their screens themselves, and this guard
        // avoids destroying them a second time.
        if (!opened.get().isDestroyed()) {
            opened.destroy();
        }
    }

    @Test
    public void menuOpensThisUsersHistoryPageByPage() {
        LauncherActivity menu = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView menuPage = PurchaseActivityTest.findWebView(menu.getWindow().getDecorView());
        shadowOf(menuPage).getWebViewClient().shouldOverrideUrlLoading(menuPage, "dracolleapp://item.history");
        // The menu starts this screen for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseHistoryActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        int commits = count(COMMIT);
        opened = Robolectric.buildActivity(PurchaseHistoryActivity.class, intent).setup();
        PurchaseHistoryActivity screen = opened.get();

        WebView page = history(screen);
        ShadowWebView.LoadDataWithBaseURL template = shadowOf(page).getLastLoadDataWithBaseURL();
        // The function name shows that the downloaded template was loaded, not some other data.
        assertTrue(template.data.contains("function appendItem(item)"));
        // Robolectric's web view runs no page, so onPageFinished is called by hand; the screen's
        // reply comes as a javascript: URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, template.baseUrl);
        // The first page yields these arguments. After see_more with offset 10, the first number
        // rises to 12 and the flag turns false, following the twelve completed orders seeded for
        // user 1001.
        assertEquals("javascript:updateSeeMore(10, 10, true)", shadowOf(page).getLastLoadedUrl());

        ((CommandInterface.JavascriptBridge) shadowOf(page).getJavascriptInterface(CommandInterface.JS_OBJECT_NAME))
                .send("see_more", "{\"offset\":10,\"limit\":10}");
        // The command's work is posted to the main looper and runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:updateSeeMore(12, 10, false)", shadowOf(page).getLastLoadedUrl());
        // No commit and no alert: opening the history doesn't resend the other user's unsent
        // order.
        assertEquals(commits, count(COMMIT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void contactFormOfAnOrderCarriesItsReceipt() throws Exception {
        // With an order id, launch opens the contact form for that order instead of the list.
        PurchaseHistoryActivity.launch(context, "GPA.h3");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        opened = Robolectric.buildActivity(PurchaseHistoryActivity.class, intent).setup();
        PurchaseHistoryActivity screen = opened.get();
        Wait.until(() -> screen.getSupportFragmentManager().findFragmentByTag(
                PurchaseHistoryActivity.PURCHASE_HISTORY_DIALOG_TAG) != null);
        PurchaseHistoryDialog contact = (PurchaseHistoryDialog) ((PurchaseHistoryDialogFragment) screen
                .getSupportFragmentManager().findFragmentByTag(PurchaseHistoryActivity.PURCHASE_HISTORY_DIALOG_TAG)).getDialog();

        assertEquals("https://help.platform.example/?action=form", contact.getEndPoint());
        // Robolectric's web view drops what it is asked to POST: read the form the dialog posts.
        Field postData = WebViewPopupDialog.class.getDeclaredField("mPostData");
        postData.setAccessible(true);
        String form = (String) postData.get(contact);
        assertTrue(form, form.startsWith("rnt_type=6,69&payment_receiptdata="));
        // The added 20 is the length of "payment_receiptdata=", so the substring starts at the
        // URL-encoded JSON value.
        JSONObject receipt = new JSONObject(URLDecoder.decode(form.substring(form.indexOf("payment_receiptdata=") + 20),
                StandardCharsets.UTF_8));
        assertEquals("GPA.h3", receipt.getString("orderId"));
        // The json field must equal the exact string store() saved for GPA.h3 at time 3, so the
        // receipt is passed on unchanged.
        assertEquals(receipt("GPA.h3", "1001", 3), receipt.getString("json"));
        assertEquals("signature-GPA.h3", receipt.getString("signature"));
    }

    /**
     * With no files to download (an empty resource list) the history shows at once, and so it
     * does when the files arrive just after the screen found them missing.
     */
    @Test
    public void historyShowsWhenNoFilesAreListedOrTheyArriveAsTheScreenWaits() throws Exception {
        BillingResource none = new BillingResource();
        // An empty JSON object as the resource path means no files are listed.
        none.setResourcePath(new JSONObject());
        showHistoryWith(none);

        BillingResource arriving = new BillingResource() {
            private boolean asked;

            // The first call returns false and sets asked; every later call returns true. So the
            // screen finds the files missing, then ready at its next check.
            public boolean isReady() {
                boolean ready = asked;
                asked = true;
                return ready;
            }
        };
        arriving.setResourcePath(new JSONObject());
        showHistoryWith(arriving);
    }

    /**
     * Swaps the instance in for one screen and restores it in finally, so a failed wait doesn't
     * leave it set for later tests. history() returning is the check; destroying here lets close()
     * skip this screen.
     */
    private void showHistoryWith(BillingResource files) {
        BillingResource resources = BillingResource.getInstance();
        BillingResource.setInstance(files);
        try {
            PurchaseHistoryActivity.launch(context);
            opened = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            history(opened.get());
            opened.destroy();
        } finally {
            BillingResource.setInstance(resources);
        }
    }

    /**
     * A screen that leaves while the page's files still download stops waiting for them.
     */
    @Test
    public void screenLeftWhileTheFilesDownloadStopsWaiting() {
        // Collects the listeners the screen registers; removing a listener empties it again.
        final List<BillingResource.ResourceDownloadListener> waiting = new CopyOnWriteArrayList<>();
        BillingResource downloading = new BillingResource() {
            public boolean isReady() {
                return false;
            }

            public void addResourceDownloadListener(ResourceDownloadListener listener) {
                waiting.add(listener);
            }

            public void removeResourceDownloadListener(ResourceDownloadListener listener) {
                waiting.remove(listener);
            }
        };
        BillingResource resources = BillingResource.getInstance();
        BillingResource.setInstance(downloading);
        try {
            PurchaseHistoryActivity.launch(context);
            opened = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            // Waits until the screen has registered, so the teardown that follows must remove that
            // listener.
            Wait.until(() -> !waiting.isEmpty());
            opened.pause().stop().destroy();
            assertTrue(waiting.isEmpty());
        } finally {
            BillingResource.setInstance(resources);
        }
    }

    private WebView history(PurchaseHistoryActivity screen) {
        Wait.until(() -> screen.getSupportFragmentManager().findFragmentByTag(
                PurchaseHistoryActivity.PURCHASE_HISTORY_DIALOG_TAG) != null);
        WebView page = ((WebViewPopupDialog) ((PurchaseHistoryDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(PurchaseHistoryActivity.PURCHASE_HISTORY_DIALOG_TAG)).getDialog()).getWebView();
        // The page counts as shown only after the screen has handed the template to
        // loadDataWithBaseURL.
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static String receipt(String orderId, String userId, long time) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"item.gem100\",\"purchaseTime\":" + time
                + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":true,"
                + "\"obfuscatedAccountId\":\"" + Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    private void store(String orderId, String userId, String state, long time) {
        PurchaseDatabase database = new PurchaseDatabase(context);
        // The receipt and signature are inserted first; the returned row id links the order row to
        // them.
        long jsonId = database.insertJSON(receipt(orderId, userId, time), "signature-" + orderId);
        database.insertOrder(orderId, "item.gem100", "ジェム100個", state, time, jsonId);
        database.close();
    }

    private static int count(String request) {
        int n = 0;
        for (String served : StandInServer.requests()) {
            n += served.equals(request) ? 1 : 0;
        }
        return n;
    }
}
