/*
 * Drives the purchase and receipt-resend flows for the UI and publishes their state through three
 * LiveData streams: a progress message id, the purchase result and the resend result. The
 * UI-thread entry points set the progress id with setValue and then hand off to PurchaseUseCase.
 * The use case's callbacks clear the progress with postValue and then publish the result.
 * startInitialize starts the use case with the application context, and onCleared finishes it when
 * the ViewModel is discarded.
 */
package net.talveren.asdk.billing.viewmodel;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import net.talveren.asdk.billing.model.BillingError;
import net.talveren.asdk.billing.model.PurchaseResult;
import net.talveren.asdk.billing.model.ResendResult;
import net.talveren.asdk.billing.model.ResultType;
import net.talveren.asdk.billing.repository.PurchaseUseCase;
import net.talveren.asdk.core.Logger;

public class PurchaseViewModel extends AndroidViewModel implements PurchaseUseCase.PurchaseResultListener {

    /**
     * Values are resource names held as strings, such as "gree_billing_progress_message" and
     * "gree_resend_uncommitted_order_progress".
     */
    private MutableLiveData<String> _showProgressMessageId = new MutableLiveData<>(); // null for hide progress
    /**
     * Each public field is typed as LiveData over its private MutableLiveData, so observers can
     * read but not write, and only this class publishes values.
     */
    public LiveData<String> showProgressMessageId = _showProgressMessageId;

    private MutableLiveData<PurchaseResult> _purchaseResult = new MutableLiveData<>();
    public LiveData<PurchaseResult> purchaseResult = _purchaseResult;

    private MutableLiveData<ResendResult> _resendResult = new MutableLiveData<>();
    public LiveData<ResendResult> resendResult = _resendResult;

    private PurchaseUseCase purchaseUseCase;
    private static String TAG = PurchaseViewModel.class.getSimpleName();

    public PurchaseViewModel(@NonNull Application application, @NonNull PurchaseUseCase usecase) {
        super(application);
        this.purchaseUseCase = usecase;
    }

    @Override
    protected void onCleared() {
        // Stops the use case before the ViewModel's own cleanup runs.
        purchaseUseCase.finish();
        // Be sure to call super.onCleared() at the end.
        super.onCleared();
    }

    public void startInitialize(@NonNull PurchaseUseCase.BillingSetupListener listener){
        // Passing the application context lets the use case outlive any single Activity without
        // holding one.
        purchaseUseCase.start(getApplication().getApplicationContext(), listener);
    }

    @Override
    public void onFinished(@NonNull PurchaseResult result) {
        Logger.debug(TAG, "purchaseItem onFinished.");
        _showProgressMessageId.postValue(null);
        _purchaseResult.postValue(result);
    }

    @UiThread
    public void purchaseItem(@NonNull Activity activity, @NonNull String productId) {
        Logger.debug(TAG, "purchaseItem start.");
        // setValue is used because this method runs on the UI thread, so the spinner id is set
        // before the purchase call returns. A false return from purchase means no callback will
        // follow.
        _showProgressMessageId.setValue("gree_billing_progress_message");
        boolean started = purchaseUseCase.purchase(activity, productId, this);
        if (!started) {
            Logger.debug(TAG, "purchaseItem failed to starting. May be the billing feature is not available on this device.");

            // When the purchase never started, no callback will come, so progress is cleared and
            // an error result with BILLING_ERROR_NOT_ENABLED is published here instead.
            _showProgressMessageId.setValue(null);
            _purchaseResult.setValue(
                    new PurchaseResult.Builder().error(ResultType.PurchaseError).errorCode(BillingError.BILLING_ERROR_NOT_ENABLED).build()
            );
        }
    }

    @UiThread
    public void resendReceipts() {
        Logger.debug(TAG, "resendReceipts start.");
        purchaseUseCase.resendReceipts(new PurchaseUseCase.ResendResultListener() {
            @Override
            public void onNeedResend() {
                // onNeedResend may fire more than once. Comparing with the current value avoids
                // posting the same message again while it is already showing.
                if (!"gree_resend_uncommitted_order_progress".equals(_showProgressMessageId.getValue())) {
                    _showProgressMessageId.postValue("gree_resend_uncommitted_order_progress");
                }
            }

            @Override
            public void onFinished(@NonNull ResendResult result) {
                // As with the purchase flow, progress is cleared and then the resend result is
                // posted, which allows this to run off the main thread.
                Logger.debug(TAG, "resendReceipts onFinished.");
                _showProgressMessageId.postValue(null);
                _resendResult.postValue(result);
            }
        });
    }

    @MainThread
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void showProgressMessage(@Nullable String resourceId) {
        // Sets the progress id synchronously, so tests can drive the observed state directly on
        // the main thread.
        _showProgressMessageId.setValue(resourceId);
    }
}
