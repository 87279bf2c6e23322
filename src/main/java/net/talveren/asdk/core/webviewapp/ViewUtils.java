/*
 * Static helpers for the web view: the display's text scale, the offline check that gates page
 * loads and can show an error dialog, and a lock-screen test.
 */
package net.talveren.asdk.core.webviewapp;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.session.ConnectivityChecker;

public class ViewUtils {
    /**
     * scaledDensity is the display density scaled by the user's font-size setting, so it can
     * differ from density.
     */
    public static float getDisplayScale(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.scaledDensity;
    }

    /**
     * Returns false whenever an error should be shown. With the flag set, the error dialog is
     * posted to the main thread, to be shown while the device is offline.
     */
    public static boolean canLoadPage(final Context context, boolean invokeErrorDialogOnDisconnect) {
        if (ErrorDialogHelper.shouldShowError(context)) {
            if (invokeErrorDialogOnDisconnect) {
                Runnable displayErrorDialogAction = new Runnable() {
                    public void run() {
                        (new ErrorDialogHelper(context)).show();
                    }
                };
                // A dialog must be shown from the main thread, so posting it lets canLoadPage be
                // called from any thread.
                ConnectivityChecker.runOnUiThread(displayErrorDialogAction);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }
}
