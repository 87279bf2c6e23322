/*
 * Shows the coin shop in a web-view popup over a PurchaseActivity and turns links the shop page
 * follows into native actions. The inner web view client checks each URL the page navigates to,
 * first for a purchase request under the app scheme and then for the history link, and passes any
 * other URL to the base client. A purchase request is dropped while the activity's progress dialog
 * is showing. It is rejected with an alert when the user id check fails or BillingChecker flags
 * the product id, and is otherwise handed to the activity's purchase method. The back key walks
 * back through the page history before it closes the dialog.
 */
package net.talveren.asdk.billing.view;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.TransactionLock;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

public class PurchaseDialog extends WebViewPopupDialog {

    private static final String TAG = "PurchaseDialog";

    /**
     * Event codes reported to the base popup dialog through getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    /**
     * Taken from the base dialog once in the constructor; onKeyUp uses it to step back through
     * page history.
     */
    private GreeWebView mWebView;
    /**
     * Kept as PurchaseActivity rather than a plain context so the client can reach its purchase,
     * alert and progress-dialog methods.
     */
    private PurchaseActivity mActivity;
    /**
     * Set only in createWebViewClient, so getWebViewClient returns null until that has run.
     */
    private PurchaseDialogWebViewClient mWebViewClient;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);

        mActivity = activity;
        mWebView = getWebView();

        switchDismissButton(true);
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        // Builds the shop URL from CallerInfo. For example, an app id A and a consume coin of 150
        // append "&src_app_id=A&consume_coin=150". A coin value of 0 or below leaves out the
        // consume_coin parameter entirely.
        StringBuilder builder = new StringBuilder(BillingUrl.getCoinShopUrl());
        builder.append("&src_app_id=");
        builder.append(CallerInfo.getAppId());

        long coin = CallerInfo.getConsumeCoin();
        if (0 < coin) {
            builder.append("&consume_coin=");
            builder.append("" + coin);
        }

        return builder.toString();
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
        // Returning true for the back key in both branches consumes the event, so the base dialog
        // never handles back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        /**
         * Matches a URL that starts with the app scheme and ends with the history path. It closes
         * this dialog before it opens the history screen, without an order id.
         */
        private boolean handleHistoryLaunch(String url) {
            if (url.startsWith(AppInfo.getScheme()) && url.endsWith(AppInfo.getHistoryPath())) {
                dismiss();
                PurchaseHistoryActivity.launch(mActivity);
                return true;
            }
            return false;
        }

        /**
         * Returns false only when the URL is not under "<scheme>://purchase". Every other path
         * returns true, so the web view never loads a purchase URL, even one that is ignored.
         */
        private boolean handlePurchaseRequest(String url) {
            if (!url.startsWith(AppInfo.getScheme() + "://purchase")) {
                return false;
            }

            // A showing progress dialog means another purchase is still in progress, so this
            // request is swallowed rather than queued.
            if (mActivity.isShowingProgressDialog()) {
                Logger.debug(TAG, "Can't process this purchase request. Now processing for other request.");
                return true;
            }

            Uri uri = Uri.parse(url);
            // For "<scheme>://purchase?product_id=item01" this yields "item01"; a URL without the
            // parameter is consumed and does nothing.
            String productId = uri.getQueryParameter("product_id");

            if (productId == null) {
                return true;
            }

            // The alert's button starts a relogin through BillingSetupActivity instead of going on
            // with the purchase.
            if(!CallerInfo.isValidUserId()) {
                mActivity.showAlertDialog(
                        android.R.drawable.ic_dialog_alert,
                        ResourceIds.getStringId("gree_alert_error_title"),
                        ResourceIds.getStringId("gree_check_user_id_failed_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                BillingSetupActivity.relogin(mActivity);
                            }
                        });
                return true;
            }

            // Product ids that BillingChecker flags get an error alert, and its button releases
            // the transaction lock through unlock.
            if (BillingChecker.isGreeCoinProductId(productId)) {
                Logger.debug(TAG, "product id : " + productId);
                mActivity.showAlertDialog(
                        android.R.drawable.ic_dialog_alert,
                        ResourceIds.getStringId("gree_alert_error_title"),
                        ResourceIds.getStringId("gree_billing_gree_coin_id_error"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                unlock();
                            }
                        });
                return true;
            }

            requestPurchase(productId);
            return true;
        }

        private void requestPurchase(String productId) {
            mActivity.purchase(productId);
        }

        /**
         * Deletes the server-side transaction lock. Both callbacks dismiss the progress dialog, so
         * it closes whether the delete succeeds or fails.
         */
        private void unlock() {
            TransactionLock lock = new TransactionLock();
            lock.delete(new ResponseCallback<String>() {
                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headerMap, String data) {
                    mActivity.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headerMap, String data) {
                    mActivity.dismissProgressDialog();
                }
            });
        }

        @Override
        protected void onDialogClose(String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Purchase URLs are checked before the history link, and the base client only sees
            // URLs that neither handler consumed.
            if (handlePurchaseRequest(url)) {
                return true;
            }

            if (handleHistoryLaunch(url)) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
