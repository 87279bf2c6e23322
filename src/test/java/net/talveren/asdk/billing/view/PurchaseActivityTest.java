/*
 * Drives PurchaseActivity with Robolectric the way the menu and the game open it. Helpers build
 * the launching intent, start the activity it resolves to, find the shop web view inside the
 * purchase dialog, tap purchase links and wait for the expected alert. Each test then checks three
 * outcomes: the requests StandInServer recorded, as counts taken before and after an action; the
 * rows of purchase.db read through PurchaseDatabase; and the activity started next. Waits go
 * through Wait.until, so assertions follow the asynchronous billing callbacks instead of fixed
 * delays.
 */
package net.talveren.asdk.billing.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

import net.talveren.android.pf.greeapp1a.LauncherActivity;
import net.talveren.android.pf.greeapp1a.WebViewAppDraActivity;
import net.talveren.asdk.billing.repository.PurchaseDatabase;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.deposit.UncommittedOrderChecker;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.stub.BillingServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The item screen (PurchaseActivity) as the game opens it, with the Play store stand-in, which
 * answers unpaid unless a test sets a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * The whole URL is compared by equality, so any change in its parameters or their order fails
     * the menu test.
     */
    private static final String SHOP = "https://payment.platform.example/?mode=top&course=coin_once_local&src_app_id=10001";
    /**
     * count() matches recorded requests by string equality, so this must equal the recorded form
     * exactly: the method, a space, then the host and path with no scheme.
     */
    private static final String LOCK_RELEASE = "DELETE os.platform.example/api/rest/transactionlock/@me/@self/@app/?platform=android";
    private static final String COMMIT = "POST payment.platform.example/?mode=once&act=google_pbl_commit";

    /**
     * Every test starts with StandInServer running, BillingClient reset and user 1001 signed in.
     * The wrong-user test depends on 1001 being the signed-in user when its intent carries 1002.
     */
    @Before
    public void setUp() {
        StandInServer.start();
        BillingClient.reset();
        SignedIn.as("1001", 2);
    }

    /**
     * The menu link must open a full purchase, not a check. The game's command then opens the
     * shop, and a purchase the billing client leaves unpaid must release the transaction lock
     * once, send no commit and store no order.
     */
    @Test
    public void menuAndGameOpenTheShopAndAnUnpaidPurchaseIsCancelled() {
        LauncherActivity menu = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView menuPage = findWebView(menu.getWindow().getDecorView());
        // Acts as the menu page following its item list link; the web view client decides what
        // that link starts.
        shadowOf(menuPage).getWebViewClient().shouldOverrideUrlLoading(menuPage, "dracolleapp://item.list");
        // started("deposit") takes the first started intent whose data host is "deposit", so this
        // is the menu's launch and not the game's.
        assertFalse(started("deposit").hasExtra(UncommittedOrderChecker.EXTRA_CHECK_ONLY));

        WebView game = game();
        command(game, "show_deposit_product_dialog", "{}");
        PurchaseActivity screen = open(started("deposit"));
        WebView shop = shop(screen);
        assertEquals(SHOP, shadowOf(shop).getLastLoadedUrl());

        // Counts are taken just before the purchase, so the checks compare changes rather than
        // totals that startup requests would inflate.
        int commits = count(COMMIT);
        int releases = count(LOCK_RELEASE);
        buy(shop, "item.gem100");
        // First the extra lock release, then the progress dialog closing: only after both has the
        // screen finished the cancellation, so commits and rows are read after it.
        Wait.until(() -> count(LOCK_RELEASE) == releases + 1);
        Wait.until(() -> !screen.isShowingProgressDialog());
        assertEquals(commits, count(COMMIT));
        assertEquals(0, orderStates(screen).size());
    }

    /**
     * The billing client answers the next purchase as paid. Expected results: the completion
     * alert, RESULT_OK with a results extra naming the product, one row in the completed state,
     * and the alert's positive button opening the history screen.
     */
    @Test
    public void paidPurchaseIsCommittedConsumedAndShownComplete() {
        PurchaseActivity screen = open(deposit());
        BillingClient.setNextPurchase(BillingClient.PURCHASE_STATE_PURCHASED);
        buy(shop(screen), "item.gem500");

        AlertDialog complete = alert("購入完了");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String results = shadowOf(screen).getResultIntent().getStringExtra("results");
        // The results extra is a JSON string; only a substring is checked, so the order of its
        // other fields doesn't matter.
        assertTrue(results, results.contains("\"productId\":\"item.gem500\""));
        assertEquals(List.of("購入完了"), orderStates(screen));

        complete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // started(null) skips intents whose component package begins with org.robolectric, so this
        // is the first real activity the button starts.
        assertEquals(PurchaseHistoryActivity.class.getName(), started(null).getComponent().getClassName());
    }

    /**
     * Two pending purchases from two screens are each stored as pending. Then gem100 is settled as
     * paid and gem500 as lapsed, and a fresh screen resends both with no purchase: the first row
     * must become completed, the second cancelled, with exactly one lock release.
     */
    @Test
    public void pendingPurchaseIsCommittedThenResentWhenPaidOrDroppedWhenLapsed() {
        PurchaseActivity screen = open(deposit());
        BillingClient.setNextPurchase(BillingClient.PURCHASE_STATE_PENDING);
        buy(shop(screen), "item.gem100");
        alert("お支払い保留中").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        BillingClient.setNextPurchase(BillingClient.PURCHASE_STATE_PENDING);
        buy(shop(open(deposit())), "item.gem500");
        alert("お支払い保留中");
        // Both rows come from the same purchase.db whichever screen stored them; the screen only
        // serves as the Context, and rows come back oldest first.
        assertEquals(List.of("支払い保留中", "支払い保留中"), orderStates(screen));

        BillingClient.settlePendingPurchase("item.gem100", true);
        BillingClient.settlePendingPurchase("item.gem500", false);
        int releases = count(LOCK_RELEASE);
        PurchaseActivity again = open(deposit());
        // The new screen resends without any purchase; this alert shows that both pending orders
        // were handled when it opened.
        alert("未送信だった購入情報の送信が完了しました。");
        assertEquals(List.of("購入完了", "保留取消"), orderStates(again));
        assertEquals(releases + 1, count(LOCK_RELEASE));
    }

    @Test
    public void checkOnlyAnswersTheGamesCallback() {
        WebView game = game();
        command(game, "confirm_deposit_order_sending", "{\"callback\":\"onChecked\"}");
        Intent check = started("deposit");
        assertTrue(check.getBooleanExtra(UncommittedOrderChecker.EXTRA_CHECK_ONLY, false));
        assertNull(shadowOf(game).getLastEvaluatedJavascript());
        PurchaseActivity screen = open(check);

        Wait.until(screen::isFinishing);
        Wait.until(() -> String.valueOf(shadowOf(game).getLastEvaluatedJavascript())
                .equals("onChecked({\"result\":\"noreceipt\"});"));
    }

    /**
     * The paid gem900 order gets the communication error alert and is kept in the error state. A
     * new screen offers to resend it; the retry posts one more commit and fails again, and the new
     * alert's link opens history for that order. After BillingServer.addProduct lists item.gem900,
     * the next screen's resend completes the order.
     */
    @Test
    public void refusedCommitIsKeptAndResentWithRetryHistoryOrSuccess() {
        PurchaseActivity screen = open(deposit());
        BillingClient.setNextPurchase(BillingClient.PURCHASE_STATE_PURCHASED);
        buy(shop(screen), "item.gem900");
        alert("通信エラーが発生しました。電波の良い所で再度お試しください。");
        assertEquals(List.of("通信エラー"), orderStates(screen));
        // Only one row exists at this point, so index 0 is this order's id.
        String orderId = orderIds(screen).get(0);

        PurchaseActivity again = open(deposit());
        // With null, the first condition of commitError also requires that some dialog exists.
        AlertDialog error = commitError(null);
        int commits = count(COMMIT);
        // The count is taken just before the positive click, so the wait sees exactly the retry's
        // POST.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> count(COMMIT) == commits + 1);
        // Passing the first error dialog makes commitError wait for a newer one, the alert raised
        // by the failed retry. Its link is tapped rather than a button.
        tapLink((TextView) shadowOf(commitError(error)).getView());
        assertTrue(again.isFinishing());
        Intent history = started(null);
        assertEquals(PurchaseHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(orderId, history.getStringExtra(PurchaseHistoryActivity.KEY_ORDER_ID));

        BillingServer.addProduct("item.gem900", "ジェム900個", 980);
        PurchaseActivity last = open(deposit());
        alert("未送信だった購入情報の送信が完了しました。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // shop(last) returns only once the shop dialog is shown, so the screen goes on to the shop
        // after the resend alert closes, and the row is read after that.
        shop(last);
        assertEquals(List.of("購入完了"), orderStates(last));
    }

    /**
     * An intent for user 1002 while 1001 is signed in leads, on buying, to the re-login alert,
     * whose OK starts BillingSetupActivity. On the user's own screen, a coin product is refused
     * even though it is paid: the lock is released once and no row is stored.
     */
    @Test
    public void wrongUserIsSentToReloginAndCoinProductsAreRefused() {
        Intent otherUser = deposit().putExtra("user_id", "1002");
        PurchaseActivity screen = open(otherUser);
        buy(shop(screen), "item.gem100");
        alert("ログイン中のユーザーが違います。ログインし直してください。")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(BillingSetupActivity.class.getName(), started(null).getComponent().getClassName());

        PurchaseActivity mine = open(deposit());
        BillingClient.setNextPurchase(BillingClient.PURCHASE_STATE_PURCHASED);
        // Uses the first id in BillingChecker's coin product list, with the billing client set to
        // answer it as paid.
        buy(shop(mine), BillingChecker.GREE_COIN_PRODUCT_IDS.get(0));
        // Taken after the buy call; the wait below expects exactly one more release once the
        // alert's OK has been pressed.
        int releases = count(LOCK_RELEASE);
        alert("このアイテムはここでは購入できません。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> count(LOCK_RELEASE) == releases + 1);
        assertEquals(0, orderStates(mine).size());
    }

    /**
     * These screens are built directly rather than through open(), so intent resolution isn't
     * checked; only the first check each intent fails is observed.
     */
    @Test
    public void callerAndLoginChecksComeFirst() {
        Robolectric.buildActivity(PurchaseActivity.class, deposit().putExtra("sdk_version", "37")).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("38"));

        Intent noUser = deposit();
        noUser.removeExtra("user_id");
        Robolectric.buildActivity(PurchaseActivity.class, noUser).setup();
        // Only the code at the end of the message is checked, not its wording.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(-101)"));

        DependencyInjector.get(AuthService.class).clearCredentials();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, deposit()).setup().get();
        Intent login = started(null);
        assertEquals(BillingSetupActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("url").startsWith("https://id.platform.example/?action=relogin&"));
        // No fragment means the screen stopped at the login redirect and never added the shop
        // dialog.
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
    }

    /**
     * The game's screen, signed in, its page loaded.
     */
    private static WebView game() {
        Activity game = Robolectric.buildActivity(WebViewAppDraActivity.class).setup().get();
        return findWebView(game.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null if there is
     * none. It is package-private, and PurchaseHistoryActivityTest calls it too.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The page sends a command, as its script would.
     */
    private static void command(WebView page, String name, String params) {
        ((CommandInterface.JavascriptBridge) shadowOf(page).getJavascriptInterface(CommandInterface.JS_OBJECT_NAME))
                .send(name, params);
    }

    /**
     * @return the intent the game's own call makes to open the item screen
     */
    private static Intent deposit() {
        // A bare Activity is the caller, so the intent is exactly what launchUncommittedOrder
        // builds, with nothing added by the test.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UncommittedOrderChecker.launchUncommittedOrder(caller);
        return started("deposit");
    }

    /**
     * @return the next activity intent started, skipping the system's permission requests; with a
     *         host, the next one whose data has that host
     */
    private static Intent started(String host) {
        // The one-element array lets the lambda hand back the intent, because locals a lambda
        // captures must be effectively final.
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so intents that don't match
            // are dropped and later calls never see them. With a null host, the first intent
            // naming a component outside org.robolectric packages is accepted; with a host, the
            // intent's data must have that host.
            if (intent != null && (host == null ? intent.getComponent() != null && !intent.getComponent()
                    .getPackageName().startsWith("org.robolectric") : intent.getData() != null
                    && host.equals(intent.getData().getHost()))) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Starts the activity that the intent resolves to, as the system would.
     */
    private static PurchaseActivity open(Intent intent) {
        // If nothing resolves, resolveActivity returns null and reading activityInfo throws, which
        // fails the test just as a wrong match would.
        assertEquals(PurchaseActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    /**
     * @return the coin shop's web view, once the shop is shown
     */
    private static WebView shop(PurchaseActivity screen) {
        // Waits for both the fragment and its dialog, since the fragment can be found by tag
        // before its dialog has been created.
        Wait.until(() -> screen.getSupportFragmentManager().findFragmentByTag(PurchaseActivity.PURCHASE_DIALOG_TAG) != null
                && ((PurchaseDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(PurchaseActivity.PURCHASE_DIALOG_TAG)).getDialog() != null);
        return ((WebViewPopupDialog) ((PurchaseDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(PurchaseActivity.PURCHASE_DIALOG_TAG)).getDialog()).getWebView();
    }

    /**
     * The user taps the shop page's link to buy the product.
     */
    private static void buy(WebView shop, String productId) {
        // A true result means the web view client handled the purchase URL itself instead of
        // letting the page load it.
        assertTrue(shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop,
                "greeapp10001://purchase?product_id=" + productId));
    }

    /**
     * @return the alert shown whose title or message is the text
     */
    private static AlertDialog alert(String text) {
        // Only the latest dialog is checked, so an earlier alert with the same text that a newer
        // one covers is not found. String.valueOf keeps a null title or message from throwing.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && (text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                || text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * @return the resend error alert shown (its message is a view with a link), other than
     *         the one given
     */
    private static AlertDialog commitError(AlertDialog other) {
        // The resend error alert is told apart by its custom view being a TextView, since its
        // message carries a link.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != other
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int count(String request) {
        int n = 0;
        for (String served : StandInServer.requests()) {
            n += served.equals(request) ? 1 : 0;
        }
        return n;
    }

    /**
     * @return the states of the orders in purchase.db, oldest first
     */
    private static List<String> orderStates(Activity screen) {
        return orderColumn(screen, PurchaseDatabase.STATE_INDEX);
    }

    private static List<String> orderIds(Activity screen) {
        return orderColumn(screen, PurchaseDatabase.ORDER_ID_INDEX);
    }

    private static List<String> orderColumn(Activity screen, int column) {
        // Runs what the screen posted to the main looper, so recent writes are done before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseDatabase database = new PurchaseDatabase(screen);
        List<String> values = new ArrayList<>();
        // The query and both closes run while holding the PurchaseDatabase class monitor, so code
        // synchronized on that same monitor can't run during the read.
        synchronized (PurchaseDatabase.class) {
            Cursor cursor = database.queryAllOrderHistoryItem();
            while (cursor.moveToNext()) {
                values.add(cursor.getString(column));
            }
            cursor.close();
            database.close();
        }
        return values;
    }

    /**
     * Taps the link of the dialog's message, as a finger would.
     */
    private static void tapLink(TextView message) {
        Spannable text = (Spannable) message.getText();
        // The message must be Spannable and hold at least one URLSpan; otherwise the cast or the
        // [0] index throws.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]);
        // Measure and layout give the TextView a Layout; without them getLayout returns null.
        message.measure(0, 0);
        message.layout(0, 0, 1000, 1000);
        Layout layout = message.getLayout();
        int line = layout.getLineForOffset(offset);
        // The paddings convert layout coordinates to view coordinates, and the extra pixel puts
        // the touch inside the link's first character rather than on its edge.
        float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft() + 1;
        float y = layout.getLineTop(line) + message.getTotalPaddingTop() + 1;
        // DOWN then UP at one spot and time make a tap, which a link movement method turns into a
        // click on the span under it.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            message.getMovementMethod().onTouchEvent(message, text, MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }
}
