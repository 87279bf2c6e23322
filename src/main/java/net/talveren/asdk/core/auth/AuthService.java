package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;

import java.net.HttpURLConnection;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.oauth.lib.exception.OAuthException;
import net.talveren.oauth.lib.exception.OAuthSignatureException;
import net.talveren.oauth.lib.exception.OAuthTokenException;

/**
 * Authorization operations used through DependencyInjector; AuthController implements them.
 */
public interface AuthService {

    /**
     * Re-authorize with different authorization.
     * 
     * @param listener callback interface.
     */
    void reauthorize(Context context, Authorization.AuthorizationListener listener);

    /**
     * When finishActivity is true and local logout succeeds, the activity is relaunched and
     * finished.
     */
    void refreshAuthorization(final Activity activity, final Authorization.AuthorizeFlowListener flowListener,final boolean finishActivity);

    /**
     * Upgrade grade.
     * 
     * @param targetGrade the value of upgrade grade.
     * @param resultListener callback interface.
     * @param doneCallback callback interface.
     */
    void upgradeGrade(Context context, int targetGrade, String serviceCode, Authorization.AuthorizeResultListener resultListener, Authorization.DoneCallback doneCallback);

    /**
     * Authorize.
     * 
     * @param url the URL to kick authorization.
     */
    void authorize(Context context, String url, Authorization.AuthorizationListener listener, Authorization.DoneCallback doneCallback);
    /**
     * A grade of 1 may be replaced by grade 2 when the device has grade 1 disabled.
     */
    void authorizeWithGrade(Context context, String url, Authorization.AuthorizationListener listener, Authorization.DoneCallback doneCallback, int grade);

    /**
     * The query must contain the oauth_token returned by the request-token step.
     */
    void fetchAccessToken(Context context, String query, AuthController.ResultCallback<Void> callback);

    void requestToken(Context context, final AuthController.ResultCallback<String> callback);

    void storeTokens(String token, String secret);

    /**
     * Signs using the consumer credentials only.
     */
    void signRequest(HttpURLConnection connection) throws OAuthException, OAuthSignatureException, OAuthTokenException;

    void setAutoRefresh(boolean enabled);

    /**
     * Get server date by HTTP header "Date".
     */
    void fetchServerDate(AuthResultListener listener);

    /**
     * Signs using the user's current access token.
     */
    void signWithStoredToken(HttpURLConnection connection) throws OAuthException, OAuthSignatureException, OAuthTokenException;

    void activate();

    void deactivate();

    boolean isAuthorized();

    boolean hasStoredCredentials();

    String getToken();

    String getTokenSecret();

    String getUserId();

    /**
     * Clear the cached values.
     */
    void clearCredentials();

    /**
     * @return true when the logout processing is done.
     */
    boolean logout();

    /**
     * Logs out and relaunches the app after a short delay; repeated calls collapse into a single
     * restart.
     */
    void restartApp();
    
    void setupAuthorization(Context context, final Authorization.AuthorizeFlowListener flowListener, final Authorization.AuthorizationListener listener, final Authorization.DoneCallback callback);
}
