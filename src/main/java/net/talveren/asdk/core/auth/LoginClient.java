/*
 * Signs a user in with a username and password or with only a user id, posting format=json and the
 * current auth context alongside, and turns the JSON reply into stored credentials. Both entry
 * points share parseLoginResponse, which persists the token, secret and user id, saves the auth
 * bit, gives the token pair to the AuthService client and dispatches event 9 before reporting
 * grade and auth bit. HTTP failures and replies missing required fields both reach onLoginFailure
 * with the raw response.
 */
package net.talveren.asdk.core.auth;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginClient {

    private static final String TAG = "LoginClient";

    public static interface LoginCallback {

        /**
         * Grade and auth bit come from the reply, defaulting to 1 and 0 when absent.
         */
        void onLoginSuccess(int grade, int authBit);

        void onLoginFailure(int statusCode, Map<String, List<String>> headers, String body);
    }

    /**
     * oauth_token, oauth_token_secret and user_id are required, and a missing one raises
     * JSONException, which becomes onLoginFailure; user_grade and auth_bit are optional.
     */
    private void parseLoginResponse(int statusCode, Map<String, List<String>> headers, String results, LoginCallback callback) {
        try {
            JSONObject json = new JSONObject(results);
            String token = json.getString("oauth_token");
            String tokenSecret = json.getString("oauth_token_secret");
            String userId = json.getString("user_id");
            String userGradeString = json.optString("user_grade");
            String authBitString = json.optString("auth_bit");
            // A reply without user_grade yields grade 1; "3" yields 3. A missing auth_bit yields 0
            // in the same way.
            int userGrade = TextUtils.isEmpty(userGradeString) ? 1 : Integer.parseInt(userGradeString);
            int authBit = TextUtils.isEmpty(authBitString) ? 0 : Integer.parseInt(authBitString);

            // Store login information.
            TokenStore tokenStore = new TokenStore(Core.getInstance().getContext());
            tokenStore.setToken(token);
            tokenStore.setTokenSecret(tokenSecret);
            tokenStore.setUserId(userId);
            // Saved as the raw string under the key that logout resets to "0".
            Core.getInstance().storeLocalSetting("authBit", authBitString);
            AuthService auth = DependencyInjector.get(AuthService.class);
            // The TokenStore above keeps the credentials across restarts; storeTokens only updates
            // the in-memory client used for signing.
            auth.storeTokens(token, tokenSecret);

            // Same event code AuthController dispatches after a successful access-token exchange.
            DependencyInjector.get(TaskEventDispatcher.class).dispatchEvent(0, 9, null, null);

            if (callback != null) {
                callback.onLoginSuccess(userGrade, authBit);
            }
        } catch (JSONException ex) {
            Logger.printStackTrace(TAG, ex);
            if (callback != null) {
                callback.onLoginFailure(statusCode, headers, results);
            }
        }
    }

    /**
     * Posts the credentials to the login URL; callback may be null, in which case a success still
     * stores the credentials.
     */
    public void login(String username, String password, final LoginCallback callback) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("format", "json");
        params.put("username", username);
        params.put("password", password);
        params.put("context", AuthContexts.getContext());
        JsonRequests requests = new JsonRequests();
        requests.postJson(ApiEndpoints.getLoginUrl(), 1,
                RequestUtils.encodeParams(params), false, new ResponseCallback<String>() {
                    public void onSuccess(int statusCode, Map headers, String body) {
                        parseLoginResponse(statusCode, headers, body, callback);
                    }

                    public void onFailure(int statusCode, Map headers, String body) {
                        if (callback != null) {
                            callback.onLoginFailure(statusCode, headers, body);
                        }
                    }
                });
    }

    /**
     * Same flow as login but identifies the user only by id, posting to the user-id login URL.
     */
    public void loginWithUserId(String userId, final LoginCallback callback) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("format", "json");
        params.put("user_id", userId);
        params.put("context", AuthContexts.getContext());
        final JsonRequests requests = new JsonRequests();
        requests.postJson(ApiEndpoints.getLoginByUserIdUrl(), 1,
                RequestUtils.encodeParams(params), false, new ResponseCallback<String>() {
                    public void onSuccess(int statusCode, Map headers, String body) {
                        parseLoginResponse(statusCode, headers, body, callback);
                    }

                    public void onFailure(int statusCode, Map headers, String body) {
                        if (callback != null) {
                            callback.onLoginFailure(statusCode, headers, body);
                        }
                    }
                });
    }
}
