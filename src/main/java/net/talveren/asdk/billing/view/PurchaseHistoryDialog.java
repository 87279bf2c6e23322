/*
 * Shows either the purchase history list or, when given an order id, a help page that receives
 * that order's stored receipt by POST. The list is a local HTML page from BillingResource, loaded
 * with the cache directory as its base URL. When it finishes loading, the web view client
 * localizes it with string resources and fills it through JavaScript calls that append one item
 * per stored purchase and update the "see more" control. Commands from the page come back through
 * the command listener: "see more" adds the next slice of rows, and a contact request posts the
 * chosen order's receipt to the help URL. The web view starts invisible and is made visible in
 * onPageFinished after the local page is filled.
 */
package net.talveren.asdk.billing.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.PurchaseHistoryItem;
import net.talveren.asdk.billing.repository.BillingResource;
import net.talveren.asdk.billing.repository.PurchaseDatabase;
import net.talveren.asdk.billing.repository.PurchaseRepository;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends WebViewPopupDialog {

    private static final String TAG = "PurchaseHistoryDialog";
    private static final boolean debugShowPendingHistory = false;
    /**
     * Sent as the rnt_type field of the receipt POST body.
     */
    private static final String GREE_IAP_RNT_TYPE = "6,69";
    /**
     * Key in the contact command's parameters that holds the order id.
     */
    private static final String CONTACT_FOR_DEPOSIT_KEY_ID = "id";
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    private final String mCacheDir;
    private GreeWebView mWebView;
    private PurchaseHistoryDialogWebViewClient mWebViewClient;
    /**
     * Non-null means contact mode: a POST of the receipt to the help URL, which is also the end
     * point, and show() does not load the list.
     */
    private String mOrderId;

    /**
     * Handles commands from the page. Both handlers work inside ConnectivityChecker.runOnUiThread, and
     * JSON errors are only logged.
     */
    protected class OnPurchaseHistoryDialogCommandListener extends
    OnPopupCommandListener {
        protected OnPurchaseHistoryDialogCommandListener() {
            super();
        }

        @Override
        public void onContactForDeposit(CommandInterface commnader, final JSONObject params) {
            // Commands without an id are ignored.
            if (params.has(CONTACT_FOR_DEPOSIT_KEY_ID)) {
                // start inquiry
                ConnectivityChecker.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            inquiry(params.getString(CONTACT_FOR_DEPOSIT_KEY_ID));
                        } catch (JSONException e) {
                            Logger.printStackTrace(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onSeeMore(CommandInterface commnader, final JSONObject params) {
            ConnectivityChecker.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Offset and limit come from the page; a missing or non-numeric value is
                        // logged and nothing is added.
                        int offset = params.getInt("offset");
                        int limit = params.getInt("limit");
                        updateList(offset, limit);
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    public PurchaseHistoryDialog(Context context, String orderId) {
        super(context);

        mWebView = getWebView();
        mWebView.addNewListener(new OnPurchaseHistoryDialogCommandListener());

        mCacheDir = "file://" + context.getCacheDir().getAbsolutePath() + "/";

        mWebView.setVisibility(View.INVISIBLE);
        setTitleType(TITLE_TYPE_TEXT);

        // In contact mode, the POST body is built from the stored receipt while the dialog is
        // constructed.
        if (orderId != null) {
            setTitle(context.getString(ResourceIds.getStringId("gree_billing_contact_title")));
            setRequestType(REQUEST_TYPE_POST);

            mOrderId = orderId;
            setPostData(getPostData(mOrderId));
        } else {
            setTitle(context.getString(ResourceIds.getStringId("gree_billing_history_title")));
        }

        // Lets the local page load files relative to the cache-directory base URL.
        mWebView.getSettings().setAllowFileAccess(true);
    }

    private void addNoHistoryDescription() {
        // Replaces the whole "container" element with a single no-history message.
        String url = "javascript:"
                + "document.getElementById(\"container\").innerHTML="
                + "\"<div class='list-item more center'>"
                + getContext().getString(ResourceIds.getStringId("gree_billing_history_no_history"))
                + "</div>\";";
        mWebView.loadUrl(url);
    }

    private void appendItem(String orderId, String productId, String productName,
            String status, long purchaseTime) {
        // The date is formatted with the default locale. Titles fall back to the product id, and
        // every value goes through JSONObject.quote so it forms a valid JavaScript string literal.
        String localizedPurchasetime = DateFormat.getDateTimeInstance().format(
                new Date(purchaseTime));
        String title = TextUtils.isEmpty(productName) ? productId : productName;
        if (TextUtils.isEmpty(productName)) {
            // Product name not known yet: request it so a later reload can show it.
            ProductList.requestUntilSuccess(productId);
        }
        String url = "javascript:appendItem("
                + "{'id':" + JSONObject.quote(orderId) + ","
                + "'title':" + JSONObject.quote(title) + ","
                + "'status':" + JSONObject.quote(status) + ","
                + "'date':" + JSONObject.quote(localizedPurchasetime) + ","
                + "'button-title':"
                + JSONObject.quote(getContext().getString(ResourceIds.getStringId("gree_billing_history_button_title")))
                + "})";

        mWebView.loadUrl(url);
    }

    /**
     * Returns null if any field cannot be put into the object.
     */
    private String createJson(String orderId, String json, String signature) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("orderId", orderId);
            jsonObj.put("json", json);
            jsonObj.put("signature", signature);
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
            return null;
        }
        return jsonObj.toString();
    }

    private String getPostData(String orderId) {
        // Stays empty when no receipt row exists for the order. Otherwise column 1 is the receipt
        // JSON and column 2 its signature, and the body becomes
        // "rnt_type=...&payment_receiptdata=" followed by the URL-encoded JSON. The database is
        // closed on both branches.
        String postdata = "";
        PurchaseDatabase database = new PurchaseDatabase(getContext());
        Cursor receipt = database.queryJSONRow(orderId);

        if (receipt != null) {
            receipt.moveToFirst();
            final String json = receipt.getString(1);
            final String oreoJsonSignature = receipt.getString(2);
            receipt.close();
            String jsonData = this.createJson(orderId, json, oreoJsonSignature);

            database.close();
            postdata = "rnt_type=" + GREE_IAP_RNT_TYPE + "&payment_receiptdata=" + URLEncoder.encode(jsonData);
        } else {
            database.close();
        }
        return postdata;
    }

    private void inquiry(String orderId) {
        // Posts the order's receipt to the help URL in the same web view; with no stored receipt
        // the body is empty.
        mWebView.postUrl(BillingUrl.getHelpUrl(), getPostData(orderId).getBytes());
    }

    private boolean isDisplayingHistoryPage() {
        // onKeyUp treats an about:blank URL as the list page and closes the dialog on back from
        // there.
        return mWebView.getUrl().equals("about:blank");
    }

    private void loadHistoryPage() {
        // Loading with the cache-directory base makes onPageFinished recognize this page by its
        // URL prefix.
        mWebView.loadDataWithBaseURL(mCacheDir,
                BillingResource.getInstance().getHistoryData(), "text/html", "utf-8", null);
    }

    private void setupHistoryPage() {
        // Sends the localized subtitle, description and "see more" texts to the page's localize
        // function with empty collation texts, then hides the collation section.
        String url = "javascript:localize({'collation-message':'','collation-button':'',"
                + "'sub-title':'"
                + getContext().getString(ResourceIds.getStringId("gree_billing_history_subtitle")) + "',"
                + "'sub-message':'"
                + getContext().getString(ResourceIds.getStringId("gree_billing_history_description")) + "',"
                + "'see-more-message':'"
                + getContext().getString(ResourceIds.getStringId("gree_billing_history_see_more")) + "',"
                + "'see-more-loading-message':'"
                + getContext().getString(ResourceIds.getStringId("gree_billing_history_see_more_loading_message")) + "',"
                + "})";
        mWebView.loadUrl(url);
        mWebView.loadUrl("javascript:hideCollation()");
    }

    private void updateList(int offset, int limit) {
        // The owner activity must be a PurchaseHistoryActivity; nothing happens once it is gone or
        // finishing.
        PurchaseHistoryActivity activity = (PurchaseHistoryActivity) getOwnerActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PurchaseRepository repository = activity.getPurchaseRepository();

        // The pending and pending-canceled labels are passed to the repository together with the
        // offset and limit.
        String[] statuses = {
                mContext.getString(ResourceIds.getStringId("gree_order_state_pending")),
                mContext.getString(ResourceIds.getStringId("gree_order_state_pending_canceled"))
        };

        ArrayList<PurchaseHistoryItem> purchaseHistories = new ArrayList<PurchaseHistoryItem>();
        boolean hasMore = repository.getPurchaseHistories(purchaseHistories, offset, limit, statuses);

        for(PurchaseHistoryItem item: purchaseHistories) {
            appendItem(item.orderId, item.productId, item.productName, item.status, item.purchaseTime);
        }

        // Offset 0 with limit 10 and ten rows gives updateSeeMore(10, 10, hasMore). Offset 0 with
        // no rows shows the no-history message, while a later page with no rows still calls
        // updateSeeMore with the unchanged offset.
        offset += purchaseHistories.size();
        if (offset == 0) {
            addNoHistoryDescription();
        } else {
            // Locale.US keeps the numbers in ASCII digits for the JavaScript call.
            String url = String.format(Locale.US, "javascript:updateSeeMore(%d, %d, %s)", offset, limit, hasMore);
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseHistoryDialogWebViewClient(getContext());
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        // Returns null in list mode, where show() loads the local page instead.
        return mOrderId != null ? BillingUrl.getHelpUrl() : null;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With pages behind and the list not showing, a back-forward index above 1 steps back
            // one page and stops there if the result is not the list. Otherwise, for example at
            // index 1, the list is reloaded and history cleared, so the next back closes the
            // dialog.
            if (mWebView.canGoBack() && (!isDisplayingHistoryPage())) {
                int currentIndex = mWebView.copyBackForwardList().getCurrentIndex();
                if (1 < currentIndex) {
                    mWebView.goBack();
                    if (!isDisplayingHistoryPage()) {
                        return true;
                    }
                }
                loadHistoryPage();
                mWebView.clearHistory();
            } else {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Reloads only while the local page is showing, so a remote help page, or a page that has not
     * started showing yet (no URL), is left alone.
     */
    public void reloadHistoryPage() {
        String url = mWebView.getUrl();
        if (url != null && url.startsWith(mCacheDir)) {
            loadHistoryPage();
        }
    }

    @Override
    public void show() {
        super.show();
        // The list is loaded only after the dialog is shown, and only in list mode.
        if (mOrderId == null) {
            loadHistoryPage();
        }
    }

    private class PurchaseHistoryDialogWebViewClient extends PopupDialogWebViewClient {

        /**
         * A dontResend message held from an earlier resubmission, reused to decline the next one.
         */
        private Message mDontResend;

        public PurchaseHistoryDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        protected void onDialogClose(String url) {
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // A held message declines this resubmission. Otherwise, the first resubmission is
            // resent and nothing stays held. If no resend message was given, dontResend is kept so
            // the next request is declined.
            if (mDontResend != null) {
                mDontResend.sendToTarget();
            } else {
                mDontResend = dontResend;
                if (resend != null) {
                    resend.sendToTarget();
                    mDontResend = null;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the local list page is set up. It is filled with the first ten rows, offset 0,
            // before the web view is made visible.
            if (url.startsWith(mCacheDir)) {
                setupHistoryPage();
                updateList(0, 10);

                mWebView.setVisibility(View.VISIBLE);
            }
        }
    }
}
