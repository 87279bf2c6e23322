package net.talveren.asdk.core;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.storage.CookieHelper;

/**
 * Gets a new web session for the signed-in user (3-legged POST), so that the platform's pages
 * shown next know the user. The session comes back as cookies, which are kept for the web views.
 */
public class SessionRefresher {

    public void refreshSessionId(Context context, final ResponseCallback<String> callback) {
        // The call carries a fresh context token in its query.
        String url = AuthContexts.appendContext(ApiEndpoints.getSessionUrl());
        // false makes the request asynchronous; the callback runs when the answer comes.
        new JsonRequests().postJsonWithHeaders(url, "post", null, false, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                // Cookies are stored and synced before the caller hears of success, so a web view
                // opened from the callback already sends them.
                CookieHelper.storeCookies(headers);
                CookieHelper.sync();
                // The callback may be null.
                if (callback != null) {
                    callback.onSuccess(statusCode, headers, response);
                }
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                if (callback != null) {
                    callback.onFailure(statusCode, headers, response);
                }
            }
        });
    }
}
