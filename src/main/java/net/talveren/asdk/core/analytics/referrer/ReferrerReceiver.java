/*
 * Reports the install referrer to the server. When a broadcast carries a non-empty "referrer"
 * extra, it builds an SDK URL with the current auth context and the encoded referrer, then fires a
 * GET request. Any exception while building or sending the request is swallowed, so the broadcast
 * never fails.
 */
package net.talveren.asdk.core.analytics.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.request.StringRequests;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * @hide
 * Receives the referrer broadcast and reports the referrer to the server.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent fails instanceof, so this also guards against a null intent.
        if ((intent instanceof Intent) == false) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) {
            return;
        }

        try {

            // The URL is built inside the try, so a failure while resolving the endpoint is
            // swallowed like a failed request.
            String apiUrl = ApiEndpoints.getSdkUrl(BASE_PATH);

            // The referrer is encoded so that any '&' or '=' inside it cannot split into extra
            // query parameters.
            StringBuffer url = new StringBuffer(apiUrl).append("?context=")
                    .append(AuthContexts.getContext()).append("&referrer=").append(Uri.encode(referrer));

            new StringRequests().fetchTextTwoLegged(url.toString(), METHOD, null, false, null);

        } catch (Exception e){
            // failures are ignored
        }
    }

    private static final String BASE_PATH = "sdkreferrer";
    private static final String METHOD = "GET";

}
