/*
 * Runs the purchase history screen. setup checks how the activity was launched, and start
 * initializes billing and resends stored receipts. The resend result then decides the next step:
 * success shows a completion dialog, nothing to resend goes straight to the history, and a failure
 * shows a commit error whose choices open either the plain list or the contact page for that
 * order. startToShowHistory waits behind a progress dialog until billing resources are ready, then
 * shows the history dialog fragment for the current order id. Product list updates refresh stored
 * product names and reload the open history page.
 */
package net.talveren.asdk.billing.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.ResendResult;
import net.talveren.asdk.billing.repository.BillingResource;
import net.talveren.asdk.billing.repository.PurchaseDatabase;
import net.talveren.asdk.billing.repository.PurchaseUseCase;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractResenderActivity implements ProductList.UpdateListener {

    private static final String TAG = "PurchaseHistoryActivity";
    /**
     * Set by launch; intents that carry it skip the version and CallerInfo checks in setup.
     */
    static final String KEY_IS_INSIDE_CALL = "isInsideCall";
    /**
     * When present, the history dialog opens the contact page for that order instead of the list.
     */
    public static final String KEY_ORDER_ID = "orderId";
    static final String PURCHASE_HISTORY_DIALOG_TAG = "PurchaseHistoryDialog";

    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so the next show
     * builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The most recently shown history fragment; onUpdate reloads its page.
     */
    private PurchaseHistoryDialogFragment mHistoryDialog;
    /**
     * Read from the launch intent or set by the commit-error dialog, and passed to each new
     * history fragment.
     */
    private String mOrderId;
    /**
     * Kept so onDestroy can unregister a listener whose download never completed.
     */
    private BillingResource.ResourceDownloadListener mResourceListener;

    static void launch(Context context) {
        // A null order id leaves KEY_ORDER_ID out of the extras, so setup does not set mOrderId
        // from the intent.
        launch(context, null);
    }

    public static void launch(Context context, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_INSIDE_CALL, true);
        if (orderId != null) {
            bundle.putString(KEY_ORDER_ID, orderId);
        }
        context.startActivity(new Intent().setClass(context, PurchaseHistoryActivity.class).putExtras(bundle));
    }

    private void showCommitError(final String orderId) {
        showCommitErrorAlertDialog(new CommitErrorDialogEventListener() {
            @Override
            public void onCanceled() {
                startToShowHistory();
            }

            // Choosing the history link after a failed commit opens the contact page for that
            // order rather than the plain list.
            @Override
            public void onHistoryUrlClicked() {
                mOrderId = orderId;
                startToShowHistory();
            }
        });
    }

    private void showResendCompleted() {
        showResendCompletedDialog(new ResendCompletedDialogEventListener() {
            @Override
            public void onClosed() {
                startToShowHistory();
            }
        });
    }

    /**
     * Does nothing when no dialog exists.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reports false when no progress dialog has been created yet.
     */
    boolean isShowingProgressDialog() {
        if (mProgressDialog == null) {
            return false;
        }
        return mProgressDialog.isShowing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
        // A screen that leaves before the resources are ready is no longer told of them.
        if (mResourceListener != null) {
            BillingResource.getInstance().removeResourceDownloadListener(mResourceListener);
        }
    }

    @Override
    public void onUpdate() {
        // The name update and close run while holding the PurchaseDatabase class lock, so other
        // code that locks the same class does not run between them. The page reload is then posted
        // to the UI thread.
        PurchaseDatabase database = new PurchaseDatabase(this);
        synchronized (PurchaseDatabase.class) {
            database.updateProductNames();
            database.close();
        }

        if (mHistoryDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reload is skipped once the activity is finishing.
                    if (!isFinishing()) {
                        mHistoryDialog.reloadHistoryPage();
                    }
                }
            });
        }
    }

    @Override
    protected boolean setup(String sdkVersion) {
        Intent intent = this.getIntent();

        // Only external launches are checked. A non-null extras bundle must carry sdk_version
        // equal to sdkVersion: an extra of "1.2" against "1.3", or no sdk_version at all, shows a
        // toast, finishes and returns false. With no extras at all, the version check is skipped.
        if (intent.getBooleanExtra(KEY_IS_INSIDE_CALL, false) == false) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String versionName = bundle.getString("sdk_version");
                if (versionName == null || !versionName.equals(sdkVersion)) {
                    String message = "The version of this GREE Platform SDK is wrong. Please use the correct version : " + sdkVersion + ".";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    Logger.error(TAG, message);
                    finish();
                    return false;
                }
            }

            if (!CallerInfo.initialize(intent)) {
                CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Returns false at once, while the activity itself finishes only after the user
                // presses the alert's button.
                return false;
            }
        }
        if (intent.hasExtra(KEY_ORDER_ID)) {
            mOrderId = intent.getStringExtra(KEY_ORDER_ID);
        }
        // Registered only once setup succeeds; onDestroy removes it.
        ProductList.addListener(this);
        return true;
    }

    protected void showHistoryDialog() {
        // Builds a new fragment on each call, so it picks up whatever order id is current at that
        // moment.
        mHistoryDialog = PurchaseHistoryDialogFragment.newInstance(mOrderId);
        mHistoryDialog.show(getSupportFragmentManager(), PURCHASE_HISTORY_DIALOG_TAG);
    }

    public void showProgressDialog() {
        // The dialog is created only once. A dialog that is already showing is left alone rather
        // than shown a second time.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.init(null, null, true);
        } else if (mProgressDialog.isShowing()) {
            return;
        }
        mProgressDialog.show();
    }

    @Override
    protected void start() {
        attachViewModel();
        // Receipts are resent only after initialization completes. If it fails, the history is
        // shown anyway, posted to the UI thread.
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
                        startToShowHistory();
                    }
                });
            }
        });

        viewModel.showProgressMessageId.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String messageId) {
                // Only whether the id is empty matters here. A null or empty id closes the
                // progress dialog, and any other value shows it.
                if (TextUtils.isEmpty(messageId)) {
                    dismissProgressDialog();
                } else {
                    showProgressDialog();
                }
            }
        });

        viewModel.resendResult.observe(this, new Observer<ResendResult>() {
            @Override
            public void onChanged(ResendResult resendMessageData) {
                // Null results are ignored.
                if (resendMessageData == null) {
                    return;
                }

                switch (resendMessageData.getResultType()) {
                    case Success:
                        showResendCompleted();
                        break;
                    case NotFound:
                        startToShowHistory();
                        break;
                    case Failed:
                        // Passes the failed order's id on, so the commit-error dialog can open the
                        // contact page for it.
                        showCommitError(resendMessageData.getOrderId());
                        break;
                    default:
                        Logger.error(TAG, "resendReceipt set unknown result type.[" + resendMessageData.getResultType() + "]. This result wasn't handled.");
                        break;
                }
            }
        });
    }

    protected void startToShowHistory() {
        // Shows the dialog at once when resources are ready. Otherwise it shows progress and
        // registers a listener, which removes itself on completion and then, on the UI thread,
        // dismisses the progress and shows the dialog.
        if (BillingResource.getInstance().isReady()) {
            showHistoryDialog();
        } else {
            showProgressDialog();
            mResourceListener = new BillingResource.ResourceDownloadListener() {
                @Override
                public void onComplete() {
                    BillingResource.getInstance().removeResourceDownloadListener(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showHistoryDialog();
                        }
                    });
                }
            };
            BillingResource.getInstance().addResourceDownloadListener(mResourceListener);
        }
    }
}
