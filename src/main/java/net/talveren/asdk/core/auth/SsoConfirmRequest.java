package net.talveren.asdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.json.JSONObject;

/**
 * Asks the platform, right after sign-in, whether the user must confirm the sign-in on a page
 * (3-legged GET). The answer is a JSON object whose "confirm_uri" names that page; without one no
 * confirmation is needed.
 */
public class SsoConfirmRequest {

    private static final String TAG = "SsoConfirmRequest";

    public interface ConfirmListener {
        void onConfirmRequired(String uri);
    }

    private boolean synchronous = false;
    private ConfirmListener listener;
    private volatile String confirmUri;

    public SsoConfirmRequest(Context context) {
    }

    /**
     * A synchronous request, made off the main thread, has its answer when execute returns.
     */
    public SsoConfirmRequest setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
        return this;
    }

    /**
     * The listener runs on the main thread.
     */
    public SsoConfirmRequest setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        String url = AuthContexts.appendContext(ApiEndpoints.getSsoConfirmUrl());
        new JsonRequests().postJsonWithHeaders(url, "get", null, synchronous, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                try {
                    String uri = new JSONObject(response).optString("confirm_uri", null);
                    if (!TextUtils.isEmpty(uri)) {
                        confirmUri = uri;
                        notifyConfirmRequired(uri);
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG, e);
                }
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                Logger.error(TAG, "confirm request failed: " + statusCode + " " + response);
            }
        });
    }

    private void notifyConfirmRequired(final String uri) {
        if (listener != null) {
            final ConfirmListener target = listener;
            ConnectivityChecker.runOnUiThread(new Runnable() {
                public void run() {
                    target.onConfirmRequired(uri);
                }
            });
        }
    }

    /**
     * @return the confirmation page, or null when none is needed (or the request failed)
     */
    public String getConfirmUri() {
        return confirmUri;
    }
}
