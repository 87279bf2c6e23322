package net.talveren.asdk.api.dialog;

import android.app.AlertDialog;
import android.content.Context;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.ConnectivityChecker;

/**
 * The network error dialog, shown in place of an action that needs the network while the
 * device is offline.
 */
public class ErrorDialogHelper {

    private final Context context;

    public ErrorDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * @return true while the device is offline
     */
    public static boolean shouldShowError(Context context) {
        // Checks connectivity at the moment of the call only.
        return !ConnectivityChecker.isConnected();
    }

    public void show() {
        // context must be an activity; a dialog cannot be shown from the application context. The
        // OK button only dismisses it.
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.getStringId("gree_alert_error_title"))
                .setMessage(ResourceIds.getStringId("gree_async_error_dialog_message"))
                .setPositiveButton(ResourceIds.getStringId("gree_button_ok"), null)
                .show();
    }
}
