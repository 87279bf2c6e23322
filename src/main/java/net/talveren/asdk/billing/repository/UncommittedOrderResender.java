/*
 * Commits a list of purchases to the server one by one through PurchaseUseCase.commit, stopping at
 * the first failure, and reports whether any commit succeeded. mReceiptList is a working copy
 * drained from the front, and purchasedResentCount counts Success results; execute resets both, so
 * an instance can be reused for sequential runs.
 */
package net.talveren.asdk.billing.repository;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.model.PurchaseResult;

public class UncommittedOrderResender {

    @NonNull
    @VisibleForTesting
    List<Purchase> mReceiptList = new ArrayList<>();
    private int purchasedResentCount;

    /**
     * onCompleted needs at least one Success, so a run where every commit ended Pending reports
     * onNotFound.
     */
    private void complete(@NonNull final ResendListener listener) {
        if (purchasedResentCount > 0) {
            listener.onCompleted();
        } else {
            listener.onNotFound();
        }
    }

    private void resend(@NonNull final PurchaseUseCase useCase, @NonNull final ResendListener listener) {
        if (mReceiptList.size() == 0) {
            complete(listener);
            return;
        }

        final Purchase receipt = mReceiptList.remove(0);
        useCase.commit(receipt, new PurchaseUseCase.PurchaseResultListener() {
            @Override
            public void onFinished(@NonNull PurchaseResult result) {
                switch (result.getResultType()) {
                    // Success increments the count and falls through to Pending's recursive step;
                    // any other result calls onFailed for that receipt and leaves the rest
                    // uncommitted.
                    case Success:
                        purchasedResentCount++;
                    case Pending:
                        // next step
                        resend(useCase, listener);
                        break;
                    default:
                        // quit immediately
                        listener.onFailed(receipt);
                        break;
                }
            }
        });
    }

    void execute(@NonNull final PurchaseUseCase useCase,
                 @NonNull final List<Purchase> list,
                 @NonNull final ResendListener listener) {
        // Copying keeps the caller's list intact, and empty input goes straight to onNotFound.
        mReceiptList.clear();
        purchasedResentCount = 0;
        mReceiptList.addAll(list);
        if (mReceiptList.size() == 0) {
            listener.onNotFound();
            return;
        }

        resend(useCase, listener);
    }

    public interface ResendListener {
        void onCompleted();

        void onFailed(@NonNull Purchase purchase);

        void onNotFound();
    }
}
