package net.talveren.asdk.core.ui;

import android.app.Activity;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that carry out page commands on the device.
 */
public final class GreeWebViewUtil {
    private static final String TAG = "GreeWebViewUtil";

    private GreeWebViewUtil() {
    }

    /**
     * Opens params' "URL" in the device's browser. When commandInterface is given and params has a
     * "callback", the page is told {"result":"success"} or {"result":"error"}.
     */
    public static void launchNativeBrowser(Activity activity, JSONObject params, CommandInterface commandInterface) {
        // The key is "URL" in capitals. optString gives "" when it is missing, so the length check
        // stops a missing URL before openBrowser.
        String url = params.optString("URL");
        boolean opened = url.length() > 0 && ConnectivityChecker.openBrowser(activity, url);
        if (!opened) {
            Logger.warn(TAG, "cannot open the browser for: " + url);
        }
        // The page is answered whether or not the browser opened, and only when it asked with
        // "callback".
        if (commandInterface != null && params.has("callback")) {
            try {
                JSONObject result = new JSONObject();
                result.put("result", opened ? "success" : "error");
                commandInterface.executeCallback(params.getString("callback"), result);
            } catch (JSONException e) {
                Logger.printStackTrace(TAG, e);
            }
        }
    }
}
