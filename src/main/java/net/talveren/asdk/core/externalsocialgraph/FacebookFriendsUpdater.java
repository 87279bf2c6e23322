/*
 * Sends a token to the Facebook friends update endpoint as a JSON body and reports the outcome
 * through an optional UpdateCallback. update builds the URL and wraps the callback in a
 * ResponseCallback that logs each reply. It then issues the request and returns at once, so the
 * result arrives later through the callback.
 */
package net.talveren.asdk.core.externalsocialgraph;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

public class FacebookFriendsUpdater {

    private static final String TAG = "FacebookFriendsUpdater";

    public static final int TYPE_GREE = 0;
    public static final int TYPE_ADDRESSBOOK = 1;
    public static final int TYPE_FACEBOOK = 2;

    public interface UpdateCallback {
        public void onSuccess();
        public void onFailure(int responseCode, Map<String, List<String>> headers, String response);
    }

    private static final boolean ENABLED = true;
    private static final String FACEBOOK_UPDATE_PATH = "user/me/friends/facebook/:update";

    /**
     * Returns false without sending anything when token is null; otherwise it returns true once
     * the request is issued, which says nothing about the request's outcome. A null callback is
     * allowed and leaves only the log lines.
     */
    public boolean update(final String token, final int type, final UpdateCallback callback) {
        if (token == null) {
            Logger.error(TAG, "invalid argument. token is null");
            return false;
        }

        final String url = ApiEndpoints.getApiUrl(FACEBOOK_UPDATE_PATH);
        final ResponseCallback responseCallback = new ResponseCallback() {
            public void handleSuccess(int responseCode, Map<String, List<String>> headers, String response) {
                Logger.info(TAG, "[onSuccess] responseCode : " + responseCode + " response : " + response);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int responseCode, Map headers, String response) {
                Logger.info(TAG, "[onFailure] responseCode : " + responseCode + " response : " + response);
                if (callback != null) {
                    callback.onFailure(responseCode, headers, response);
                }
            }

            @Override
            public void onSuccess(int responseCode, Map headers, Object response) {
                handleSuccess(responseCode, headers, (String) response);
            }
        };

        // The body holds only the token key; toJsonBody turns the map into the request body.
        final TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("token", token);

        new JsonRequests().postJsonWithHeadersAndBody(url,RequestUtils.HTTP_METHODS[1],null, RequestUtils.toJsonBody(map),false,responseCallback);
        return true;
    }
}
