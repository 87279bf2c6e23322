/*
 * Hosts a PurchaseDialog with a plain title inside a DialogFragment and finishes the hosting
 * activity once the dialog is dismissed.
 */
package net.talveren.asdk.billing.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.talveren.asdk.core.ui.WebViewPopupDialog;

public class PurchaseDialogFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast requires the host activity to be a PurchaseActivity.
        PurchaseDialog dialog = new PurchaseDialog((PurchaseActivity) getActivity());
        dialog.setTitleType(WebViewPopupDialog.TITLE_TYPE_PLAIN);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // The activity is null once the fragment is detached. Checking isFinishing avoids a second
        // finish call.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
