/*
 * Drives the item purchase screen. After the base class confirms credentials, start attaches the
 * view model and initializes billing, and resends uncommitted receipts before any purchase is
 * offered. It then observes three LiveData streams that show or hide a progress dialog, handle
 * purchase results and handle resend results. The resend result decides what comes next: the
 * purchase dialog fragment when nothing is pending or a resend completes, or a retry-or-history
 * dialog when a resend fails. In check-only mode, set by the check_uncommitted_order_only extra,
 * no purchase dialog is shown. Instead the outcome is broadcast as a state number and the activity
 * finishes.
 */
package net.talveren.asdk.billing.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import net.talveren.asdk.billing.model.BillingError;
import net.talveren.asdk.billing.model.PurchaseResult;
import net.talveren.asdk.billing.model.ResendResult;
import net.talveren.asdk.billing.repository.PurchaseUseCase;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;

/**
 * アイテム購入画面
 */
public class PurchaseActivity extends AbstractResenderActivity {

    /**
     * Tag under which the purchase dialog fragment is added to the fragment manager.
     */
    static final String PURCHASE_DIALOG_TAG = "0";

    private static final String TAG = "PurchaseActivity";

    private ProgressDialog mProgressDialog;
    /**
     * Non-null once the purchase dialog has been shown. In check-only mode several paths finish
     * the activity only when this is still null.
     */
    private PurchaseDialogFragment mDialog;
    /**
     * Read from the launching intent in setup and again from each new intent in onNewIntent.
     */
    private boolean mNeedCheckOnly = false;

    private void handleSuccessPurchase(@NonNull PurchaseResult result) {
        Logger.debug(TAG, "Purchase successful.");

        // A commit status of -2 skips the result, the reload broadcast and the completion dialog;
        // any other status does all three.
        if(result.getCommitStatus() != -2) {
            // Commit results, when present, go back to the caller in the results extra; otherwise
            // only RESULT_OK is set.
            if (!TextUtils.isEmpty(result.getCommitResults())) {
                final Intent intent = new Intent();
                intent.putExtra("results", result.getCommitResults());
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_OK);
            }
            // Sent after the result is set, so receivers of this intent type can reload while the
            // completion dialog waits for the user.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("GREEApp/Reload");
            Logger.debug(TAG, "sendBroadcast for GreeWebView");
            sendBroadcast(intent);
            showPurchaseCompletedDialog();
        }
    }

    private void handleSystemError(int errorCode) {
        // No error dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        showSystemError(errorCode);
    }

    /**
     * States sent in this class: 0 when no uncommitted order is found, 1 after a completed
     * resend's dialog is closed, 2 on cancel or on opening history, and 3 on error. Every caller
     * sends only in check-only mode.
     */
    private void sendBroadcastToDeposit(int uncommittedOrderState) {
        Logger.debug(TAG, "sendBroadcast for Deposit (state : " + uncommittedOrderState + ")" );
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", uncommittedOrderState);
        sendBroadcast(intent);
    }

    private void showCommitError(final String orderId) {
        showCommitErrorAlertDialog(new CommitErrorDialogEventListener() {
            @Override
            public void onCanceled() {
                // In check-only mode the state broadcast takes the place of dismissing the
                // purchase fragment; either way the activity finishes.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(2);
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
                finish();
            }

            @Override
            public void onHistoryUrlClicked() {
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(2);
                }
                // The activity is marked finishing before the history screen is launched with the
                // failed order's id.
                finish();
                PurchaseHistoryActivity.launch(PurchaseActivity.this, orderId);
            }
        });
    }

    private void showConnectionError() {
        // OK goes to the overridden error hook, which broadcasts state 3 in check-only mode and
        // then finishes.
        showAlertDialog(android.R.drawable.ic_dialog_alert,
                ResourceIds.getStringId("gree_alert_error_title"),
                ResourceIds.getStringId("gree_alert_connection_error_message"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        error();
                    }
                });
    }

    private void showPendingAlertDialog() {
        // Both buttons only dismiss the purchase fragment when it exists; neither finishes the
        // activity directly.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(ResourceIds.getStringId("gree_alert_pending_title")))
                .setMessage(getString(ResourceIds.getStringId("gree_alert_pending_selected")))
                .setPositiveButton(getString(ResourceIds.getStringId("gree_button_pending_see_more")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //後払いaboutページ表示
                        startNativeBrowser(PurchaseActivity.this, BillingUrl.getPendingWarningPageUrl());
                        // The browser is started first. If no app can open the URL, the failure is
                        // only logged and the fragment is still dismissed.
                        if (null != mDialog) {
                            mDialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (null != mDialog) {
                            mDialog.dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showPendingOwnedAlertDialog() {
        // Same two-button pattern as the pending dialog, except that the positive button opens the
        // purchase history screen.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(ResourceIds.getStringId("gree_alert_pending_title")))
                .setMessage(getString(ResourceIds.getStringId("gree_alert_pending_owned")))
                .setPositiveButton(getString(ResourceIds.getStringId("gree_button_purchase_history")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //購入履歴画面を表示
                        PurchaseHistoryActivity.launch(PurchaseActivity.this);
                        if (null != mDialog) {
                            mDialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (null != mDialog) {
                            mDialog.dismiss();
                        }

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showPurchaseCompletedDialog() {
        // Shown only after a successful purchase whose commit status is not -2; both buttons
        // dismiss the purchase fragment.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(ResourceIds.getStringId("gree_purchase_complete_title")))
                .setMessage(getString(ResourceIds.getStringId("gree_purchase_complete_message")))
                .setPositiveButton(getString(ResourceIds.getStringId("gree_button_purchase_history")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //購入履歴画面を表示
                        PurchaseHistoryActivity.launch(PurchaseActivity.this);
                        if (null != mDialog) {
                            mDialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (null != mDialog) {
                            mDialog.dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Replaces any earlier reference with a new fragment. showResendCompleted checks for null
     * before calling this; the NotFound branch calls it directly.
     */
    private void showPurchaseDialog() {
        mDialog = new PurchaseDialogFragment();
        mDialog.show(getSupportFragmentManager(), PURCHASE_DIALOG_TAG);
    }

    private void showResendCompleted() {
        showResendCompletedDialog(new ResendCompletedDialogEventListener() {
            @Override
            public void onClosed() {
                // Check-only: broadcast state 1, then finish only if no purchase dialog was ever
                // shown. Otherwise show the purchase dialog if it is not present yet.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(1);
                    if (mDialog == null) {
                        finish();
                    }
                } else {
                    if (mDialog == null) {
                        showPurchaseDialog();
                    }
                }
            }
        });
    }

    private void showSystemError(int errorCode) {
        // The numeric code is appended in parentheses; for example, code 5 gives the message text
        // followed by (5).
        showAlertDialog(
                android.R.drawable.ic_dialog_alert,
                ResourceIds.getStringId("gree_alert_error_title"),
                getString(ResourceIds.getStringId("gree_alert_system_error_message")) + "(" + errorCode + ")",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        error();
                    }
                });
    }

    private void startNativeBrowser(Context context, String url) {
        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // ActivityNotFoundException is caught and logged, so a device with no app for the URL does
        // not crash the click handler.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.info(TAG, e);
        }
    }

    @Override
    protected void cancel() {
        // Also runs when the base setup screen is canceled, so check-only callers get state 2 even
        // when credentials were never obtained.
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(2);
        }
        super.cancel();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Cleared after dismissal, so the next showProgressDialog builds a new dialog with the
            // new message.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void error() {
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(3);
        }
        super.error();
    }

    public boolean isShowingProgressDialog() {
        // False before any progress dialog exists and after dismissProgressDialog has cleared it.
        if (mProgressDialog == null) {
            return false;
        }

        return mProgressDialog.isShowing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A re-delivered intent can switch the mode. onCreate and start do not run again for it,
        // so in check-only mode the resend starts here, using the view model that start attached.
        mNeedCheckOnly = intent.getBooleanExtra("check_uncommitted_order_only", false);
        if (mNeedCheckOnly) {
            viewModel.resendReceipts();
        }
    }

    public void purchase(String id) {
        // The outcome arrives asynchronously through the purchaseResult observer registered in
        // start.
        viewModel.purchaseItem(this, id);
    }

    @Override
    protected boolean setup(String sdkVersion) {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        // The version check applies only when the intent has extras. Then a missing or different
        // sdk_version shows a toast, finishes the activity and stops onCreate; for example,
        // resource version 3.1 with extra 3.0 fails.
        if (extras != null) {
            String version = extras.getString("sdk_version");
            if ((version == null) || (!version.equals(sdkVersion))) {
                String message = "The version of this GREE Platform SDK is wrong. Please use the correct version : " + sdkVersion + ".";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                Logger.error(TAG, message);
                finish();
                return false;
            }
        }

        // CallerInfo must be initialized from the intent before the relogin URL can read its user
        // id. On failure the error dialog's click finishes the activity.
        if (!CallerInfo.initialize(intent)) {
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return false;
        }

        // Set before start runs, so the resend observer already knows the mode when the first
        // result arrives.
        mNeedCheckOnly = getIntent().getBooleanExtra("check_uncommitted_order_only", false);

        return true;
    }

    /**
     * Resolves the message resource id to text, then delegates to the String overload.
     */
    AlertDialog showAlertDialog(int icon, int titleId, int message, DialogInterface.OnClickListener okListener) {
        return showAlertDialog(icon, titleId, getString(message), okListener);
    }

    /**
     * Non-cancelable, so the OK listener is the only way this dialog closes.
     */
    AlertDialog showAlertDialog(int icon, int titleId, String message, DialogInterface.OnClickListener okListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(getString(titleId))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), okListener)
                .setCancelable(false)
                .create();
        dialog.show();

        return dialog;
    }

    public AlertDialog showBillingUnsupportedAlertDialog() {
        return showAlertDialog(android.R.drawable.ic_dialog_alert,
                ResourceIds.getStringId("gree_alert_error_title"),
                ResourceIds.getStringId("gree_billing_not_supported_message"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        error();
                    }
                });
    }

    public void showProgressDialog(String messageName) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(ResourceIds.getStringId(messageName)));
        } else {
            if (mProgressDialog.isShowing()) {
                return;
            }
        }
        mProgressDialog.show();
    }

    @Override
    protected void start() {
        attachViewModel();

        // Receipts are resent only after billing initialization completes, so the resend result
        // decides whether the purchase dialog appears. The failure path switches to the UI thread
        // before showing its dialog.
        viewModel.startInitialize(new PurchaseUseCase.BillingSetupListener() {
            @Override
            public void onCompleted() {
                viewModel.resendReceipts();
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBillingUnsupportedAlertDialog();
                    }
                });
            }
        });

        // A null or empty id hides the progress dialog; any other value is a string resource name
        // shown as the message.
        viewModel.showProgressMessageId.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String messageId) {
                if (TextUtils.isEmpty(messageId)) {
                    dismissProgressDialog();
                } else {
                    showProgressDialog(messageId);
                }

            }
        });

        // Registered with this activity as lifecycle owner, so results are delivered only while it
        // is at least started. Null values are ignored.
        viewModel.purchaseResult.observe(this, new Observer<PurchaseResult>() {
            @Override
            public void onChanged(PurchaseResult result) {
                if (result == null) {
                    return;
                }

                switch (result.getResultType()) {
                    case  Success:
                        handleSuccessPurchase(result);
                        break;
                    case  Pending:
                        showPendingAlertDialog();
                        break;
                    // A canceled purchase changes nothing on screen.
                    case  Canceled:
                        break;
                    // A commit error after purchase is shown as a connection error whose OK runs
                    // the error hook.
                    case  CommitError:
                        showConnectionError();
                        break;
                    case  PurchaseError:
                        // BILLING_ERROR_OWNED shows the pending owned dialog and
                        // BILLING_ERROR_PENDING_EXISTS is ignored; other codes fall through to the
                        // system error case.
                        if (result.getErrorCode() == BillingError.BILLING_ERROR_OWNED) {
                            showPendingOwnedAlertDialog();
                            break;
                        } else if (result.getErrorCode() == BillingError.BILLING_ERROR_PENDING_EXISTS) {
                            //何も処理しない
                            break;
                        }
                    // Acknowledge and consume errors, plus purchase errors other than the two
                    // codes above, show the system error with the result's code.
                    case  AcknowledgeError:
                    case  ConsumeError:
                        handleSystemError(result.getErrorCode());
                        break;
                    default:
                        Logger.error(TAG, "resendReceipt set unknown result type." + "[" + result.getResultType() + "]. This result wasn't handled.");
                        break;
                }
            }
        });

        viewModel.resendResult.observe(this, new Observer<ResendResult>() {
            @Override
            public void onChanged(ResendResult result) {
                if (result == null) {
                    return ;
                }

                switch (result.getResultType()) {
                    case Success:
                        showResendCompleted();
                        break;
                    // Nothing to resend. Check-only callers get state 0, and the activity finishes
                    // unless a purchase dialog exists; otherwise the purchase dialog opens.
                    case NotFound:
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(0);
                            if (mDialog == null) {
                                finish();
                            }
                        } else {
                            showPurchaseDialog();
                        }
                        break;
                    // The failed order's id is kept for the history link in the commit-error
                    // dialog.
                    case Failed:
                        showCommitError(result.getOrderId());
                        break;
                    default:
                        Logger.error(TAG, "resendReceipt set unknown result type." + "[" + result.getResultType() + "]. This result wasn't handled.");
                        break;
                }
            }
        });
    }
}
