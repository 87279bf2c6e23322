/*
 * Wraps a PurchaseHistoryDialog in a DialogFragment and passes it an optional order id through the
 * fragment arguments, which the framework keeps when it recreates the fragment. Dismissing the
 * dialog also finishes the host activity, so the activity lives only as long as the dialog. The
 * host can call reloadHistoryPage to ask the visible dialog to refresh.
 */
package net.talveren.asdk.billing.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class PurchaseHistoryDialogFragment extends DialogFragment
{
    public static PurchaseHistoryDialogFragment newInstance(@Nullable String orderId)
    {
        PurchaseHistoryDialogFragment instance = new PurchaseHistoryDialogFragment();
        // A null or empty orderId leaves the fragment without arguments, so onCreateDialog finds
        // no bundle and passes a null orderId to the dialog.
        if(!TextUtils.isEmpty(orderId)) {
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            instance.setArguments(bundle);
        }
        return instance;
    }

    @NonNull @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        String orderId = null;
        final Bundle bundle = getArguments();
        if(bundle != null) {
            orderId = bundle.getString("orderId");
        }
        return new PurchaseHistoryDialog(getActivity(), orderId);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // finish activity
        Activity activity = getActivity();
        // The isFinishing check skips finish() when the dismissal came from the activity already
        // closing.
        if(activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void reloadHistoryPage()
    {
        // getDialog() is null before onCreateDialog runs and after the dialog is torn down. The
        // cast relies on onCreateDialog having built a PurchaseHistoryDialog.
        final PurchaseHistoryDialog dialog = (PurchaseHistoryDialog) getDialog();
        if(dialog != null && dialog.isShowing()) {
            dialog.reloadHistoryPage();
        }
    }
}
