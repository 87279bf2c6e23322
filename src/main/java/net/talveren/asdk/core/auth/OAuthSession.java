package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.oauth.lib.client.OAuthClient;
import net.talveren.oauth.lib.exception.OAuthRequestException;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * The application's OAuth 1.0 session: the client holding the consumer key and the current token
 * pair, and the token calls to the platform (request token, then access token). The calls run on
 * the SDK's thread pool; their callbacks run on the main thread.
 */
final class OAuthSession {

    private static final String TAG = "OAuthSession";

    private final OAuthClient client;

    /**
     * Holds the state of one token exchange, such as whether the server speaks OAuth 1.0a.
     */
    private OAuthProvider provider;

    /**
     * Volatile, because the access-token call sets it on a pool thread.
     */
    private volatile boolean authorized;

    /**
     * Read once per request-token call, when the call starts.
     */
    private volatile boolean autoRefresh = false;

    OAuthSession(boolean authorized) {
        this.authorized = authorized;
        this.client = new OAuthClient(ConfigStore.get("consumerKey"), ConfigStore.get("consumerSecret"));
    }

    OAuthClient getClient() {
        return client;
    }

    /**
     * Made lazily. This is synchronized with activate() and deactivate(), so a token call never
     * sees a half-replaced provider.
     */
    private synchronized OAuthProvider getProvider() {
        if (provider == null) {
            activate();
        }
        return provider;
    }

    /**
     * Gets a request token for the callback AppInfo.getAuthorizedUrlPrefix(). The client then holds
     * the request token, and the callback gets the authorize page's URL carrying it. Without auto
     * refresh a failed call gives the client back the token it held before.
     */
    void requestToken(Context context, final AuthController.ResultCallback<String> callback) {
        // Captured on the calling thread, before the token call replaces the client's token.
        final String heldToken = client.getToken();
        final String heldTokenSecret = client.getTokenSecret();
        // Taken now, so a change of auto refresh during the call does not alter what a failure
        // does.
        final boolean refresh = autoRefresh;
        ConnectivityChecker.execute(new Runnable() {
            public void run() {
                try {
                    String authorizeUrl = getProvider().retrieveRequestToken(client.getConsumer(),
                            AppInfo.getAuthorizedUrlPrefix());
                    deliverSuccess(callback, authorizeUrl);
                } catch (OAuthException e) {
                    Logger.error(TAG, "request token failed: " + e.getMessage());
                    if (!refresh) {
                        // Only when auto refresh was off as the call started does the client get
                        // its earlier token back.
                        client.setTokenWithSecret(heldToken, heldTokenSecret);
                    }
                    deliverFailure(callback, e);
                } finally {
                    // In finally, so the provider's parameters are cleared after success and
                    // failure alike.
                    endTokenCall();
                }
            }
        });
    }

    /**
     * Exchanges the request token the client holds for an access token. The redirect URI's
     * oauth_verifier is sent when it has one. The client then holds the access token and the
     * user id of the answer.
     */
    void requestAccessToken(Context context, String redirectUri, final AuthController.ResultCallback<Void> callback) {
        // Null when the redirect has no oauth_verifier.
        final String verifier = Uri.parse(redirectUri).getQueryParameter("oauth_verifier");
        ConnectivityChecker.execute(new Runnable() {
            public void run() {
                try {
                    OAuthProvider provider = getProvider();
                    // With a verifier the exchange is OAuth 1.0a, without one plain 1.0.
                    provider.setOAuth10a(verifier != null);
                    provider.retrieveAccessToken(client.getConsumer(), verifier);
                    // Null when the answer has no user_id.
                    client.setUserId(provider.getResponseParameters().getFirst("user_id"));
                    // Set before the success callback is posted, so the callback already sees the
                    // session authorized.
                    authorized = true;
                    deliverSuccess(callback, null);
                } catch (OAuthException e) {
                    Logger.error(TAG, "access token failed: " + e.getMessage());
                    deliverFailure(callback, e);
                } finally {
                    endTokenCall();
                }
            }
        });
    }

    /**
     * The provider leaves its own parameters (oauth_callback, oauth_verifier) on the consumer;
     * they belong to the token call only, not to the requests signed later.
     */
    private void endTokenCall() {
        client.getConsumer().setAdditionalParameters(null);
    }

    private <T> void deliverSuccess(final AuthController.ResultCallback<T> callback, final T result) {
        ConnectivityChecker.runOnUiThread(new Runnable() {
            public void run() {
                // Called without a null check: callers must pass a callback.
                callback.onSuccess(result);
            }
        });
    }

    private <T> void deliverFailure(final AuthController.ResultCallback<T> callback, final OAuthException cause) {
        ConnectivityChecker.runOnUiThread(new Runnable() {
            public void run() {
                // The signpost exception is wrapped as the SDK's OAuthRequestException, with the
                // original as cause.
                callback.onFailure(new OAuthRequestException(cause.getMessage(), cause));
            }
        });
    }

    void setAutoRefresh(boolean enabled) {
        this.autoRefresh = enabled;
    }

    /**
     * Starts a new token exchange, forgetting the state of an earlier one.
     */
    synchronized void activate() {
        // A new provider forgets any earlier request token and 1.0a state.
        provider = new DefaultOAuthProvider(ApiEndpoints.getRequestTokenUrl(),
                ApiEndpoints.getAccessTokenUrl(), ApiEndpoints.getAuthorizeUrl());
    }

    /**
     * Ends the token exchange; the next token call starts a new one.
     */
    synchronized void deactivate() {
        provider = null;
    }

    /**
     * Taking the authorization away leaves the token in the client but forgets whose it was.
     */
    void setAuthorized(boolean authorized) {
        this.authorized = authorized;
        if (!authorized) {
            // The user id is dropped, but the token pair stays in the client.
            client.setUserId(null);
        }
    }
}
