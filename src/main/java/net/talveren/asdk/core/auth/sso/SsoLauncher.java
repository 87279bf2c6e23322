package net.talveren.asdk.core.auth.sso;

import android.content.Context;
import android.os.Handler;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.json.JSONArray;

/**
 * Continues a sign-in in the platform's own application (single sign-on). That application is not
 * part of this product; this stand-in continues in the browser, which hands the result back
 * through the application's redirect URI as the platform application would.
 */
public final class SsoLauncher {

    private static final String TAG = "SsoLauncher";

    /**
     * Sent to the handler when the sign-in cannot be continued elsewhere.
     */
    public static final int LAUNCH_FAILED = 1;

    /**
     * Static methods only; no instances.
     */
    private SsoLauncher() {
    }

    /**
     * @param url the authorize page to continue at
     * @param apps the platform applications that could continue it (not used by the stand-in)
     * @param packageName the application to prefer, or null (not used by the stand-in)
     * @param handler told LAUNCH_FAILED when nothing could be opened; may be null
     */
    public static void launch(Context context, String url, JSONArray apps, String packageName, Handler handler) {
        // A null URL is handled like a browser that could not be opened. apps and packageName do
        // not affect what is opened.
        if (url == null || !ConnectivityChecker.openBrowser(context, url)) {
            Logger.error(TAG, "could not continue the sign-in at " + url);
            if (handler != null) {
                // The message is queued on the handler's looper, so the failure is handled after
                // launch returns.
                handler.sendEmptyMessage(LAUNCH_FAILED);
            }
        }
    }
}
