package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.oauth.lib.exception.OAuthRequestException;

/**
 * Tells the user that a sign-in request (request token or access token) failed.
 */
public final class AuthErrorHandler {

    private static final String TAG = "AuthErrorHandler";

    public interface Callback {
        void onClosed();
    }

    private AuthErrorHandler() {
    }

    /**
     * Shows an error dialog; the callback runs when it is closed. A null title or message takes
     * the SDK's own: the network error text while offline, the sign-in error text otherwise.
     * Without an activity to show it on, the error is only logged and the callback runs at once.
     */
    public static void showError(OAuthRequestException error, Context context, String title, String message, final Callback callback) {
        Logger.error(TAG, "OAuth request failed: " + (error != null ? error.getMessage() : null));
        // A dialog needs the window of a live activity. An application context or a finishing
        // activity gets no dialog, only the log.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (callback != null) {
                callback.onClosed();
            }
            return;
        }
        if (title == null) {
            title = context.getString(ResourceIds.getStringId("gree_alert_error_title"));
        }
        if (message == null) {
            // shouldShowError is true while offline, so that case shows the network error text.
            message = context.getString(ErrorDialogHelper.shouldShowError(context)
                    ? ResourceIds.getStringId("gree_async_error_dialog_message")
                    : ResourceIds.getStringId("gree_auth_error_message"));
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ResourceIds.getStringId("gree_button_ok"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onClosed();
                        }
                    }
                })
                .show();
    }

    /**
     * Like showError, but leaves an offline failure to the caller's network error notice and only
     * logs it; the callback then runs at once.
     */
    public static void handle(OAuthRequestException error, Context context, String title, String message, Callback callback) {
        // Offline failures show no dialog here; the caller's network notice covers them.
        if (ErrorDialogHelper.shouldShowError(context)) {
            Logger.error(TAG, "OAuth request failed offline: " + (error != null ? error.getMessage() : null));
            if (callback != null) {
                callback.onClosed();
            }
            return;
        }
        showError(error, context, title, message, callback);
    }
}
