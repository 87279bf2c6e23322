/*
 * Runs OAuth sign-in for the SDK: an OAuthSession performs the request-token and access-token
 * exchange, a TokenStore persists the resulting token, secret and user id, and an OAuthFileCache
 * holds the request-token secret between those two steps. initialize() must run before any other
 * method, because it builds those stores, the session, the event dispatcher and the shared
 * setupCallback. Authorization, upgrade and reauthorization open SetupActivity flows, and a
 * successful flow reaches LocalUserUpdater, which loads the local user and then delivers the
 * single stored pendingCallback. Logout clears stored credentials, cookies and the cached user,
 * and dispatches a session event.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.api.notifications.locale.LocaleNotificationUpdater;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.SessionRefresher;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.analytics.Analytics;
import net.talveren.asdk.core.analytics.performance.AnalyticsEvents;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceRecorder;
import net.talveren.asdk.core.auth.flow.Authorizer;
import net.talveren.asdk.core.auth.token.IdTokenHelper;
import net.talveren.asdk.core.binding.Inject;
import net.talveren.asdk.core.notifications.NotificationCenter;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.request.StringRequests;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.session.DeviceInfo;
import net.talveren.asdk.core.storage.CookieHelper;

import net.talveren.oauth.lib.client.OAuthClient;
import net.talveren.oauth.lib.exception.OAuthException;
import net.talveren.oauth.lib.exception.OAuthRequestException;
import net.talveren.oauth.lib.exception.OAuthSignatureException;
import net.talveren.oauth.lib.exception.OAuthTokenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorization/authentication controller.
 */
public final class AuthController implements AuthService {

    private static final String TAG = "AuthController";

    /**
     * Query-string key that upgradeGrade appends after target_grade when a service code is
     * supplied.
     */
    private static final String SERVICE_CODE_KEY     = "service_code";

    // Store local information.
    private TokenStore             credentials;

    /**
     * Persists each request-token secret under its token between requestToken and
     * fetchAccessToken; it is cleared once the access-token exchange ends, whether it succeeds or
     * fails.
     */
    private OAuthFileCache         tokenManager;
    /**
     * Session wrapping the OAuthClient that signWithStoredToken uses; initialize restores the
     * stored token into it, so signing works after a restart without a new exchange.
     */
    private OAuthSession           oauthClient;
    /**
     * Shared listener handed to every Authorizer flow; it exists only after initialize(), so
     * authorizing earlier passes null to Authorizer.
     */
    private SetupActivity.SetupListener   setupCallback;
    /**
     * Caller listener from the latest authorizeWithGrade call or the latest successful
     * setupAuthorization; setupCallback forwards each outcome to it before LocalUserUpdater.
     */
    private Authorization.AuthorizationListener authListener;

    private Context    appContext;
    /**
     * Receives flow outcomes after the caller's listener; only its onAuthorized does work: it
     * loads the local user and releases pendingCallback.
     */
    private LocalUserUpdater localUserListener;
    /**
     * Set to true only by setupCallback's onSuccess and reset by logout; a finished access-token
     * exchange alone leaves it unchanged.
     */
    private boolean    authorized           = false;

    /**
     * Dispatcher obtained in initialize; this class dispatches event codes 6, 7, 8 and 9 through
     * it.
     */
    private TaskEventDispatcher sessionEvents;
    /**
     * Reused for every event 8: the "results" entry is overwritten with the newest local user
     * before each dispatch.
     */
    private Map<String, Object> resultParams = new TreeMap<String, Object>();

    /**
     * Ensures restartApp queues a single delayed restart; only a successful fetchAccessToken sets
     * it back to false.
     */
    private boolean             logoutScheduled = false;

    /**
     * Injected context, read by initialize to build the stores and by restartApp to relaunch the
     * app.
     */
    private Context             context;
    /**
     * Single slot: a new authorize or upgrade replaces any callback not yet delivered, and
     * delivery clears it, so each callback fires at most once.
     */
    private Authorization.DoneCallback pendingCallback;
    /**
     * Grade that authorize() passes when the caller gives none; among grades, only 1 gets special
     * handling in authorizeWithGrade.
     */
    static final int            UNSET_GRADE     = -1;

    private NotificationCenter  notifications;

    /**
     * Result contract for the two OAuth token steps; failures always carry the
     * OAuthRequestException from the session.
     */
    public static interface ResultCallback<T> {
        void onSuccess(T results);

        void onFailure(OAuthRequestException exception);
    }

    /**
     * Only stores the dependencies; most fields stay null until initialize() runs.
     */
    @Inject
    public AuthController(Context context, NotificationCenter notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    private void setContext(Context context) {
        this.appContext = context;
    }

    private void setAuthListener(Authorization.AuthorizationListener listener) {
        this.authListener = listener;
    }

    public void notifySetupSuccess() {
        this.setupCallback.onSuccess();
    }

    /**
     * Calls the server logout URL with the auth context appended and touches local state only on
     * HTTP success; on failure the stored credentials stay and the listener just hears onComplete.
     */
    public void refreshAuthorization(final Activity activity, final Authorization.AuthorizeFlowListener flowListener, final boolean restartOnLogout){
        String url = AuthContexts.appendContext(ApiEndpoints.getLogoutUrl());
        StringRequests.fetchText(url, "get", false, null, null, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map headers, String response) {
                // Local state is cleared before any listener runs, so listeners observe a
                // logged-out controller.
                boolean isLocalLogout = logout();
                if (isLocalLogout && flowListener != null) {
                    flowListener.onStart();
                    notifications.reset();
                } else if (!isLocalLogout && flowListener != null) {
                    flowListener.onComplete();
                } else if(flowListener != null) {
                    flowListener.onSkip();
                }
                if(restartOnLogout && isLocalLogout){
                    // Starts a new instance of the same Activity class and finishes the current
                    // one, so the screen restarts without credentials.
                    Intent intent = new Intent(activity, activity.getClass());
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            public void onFailure(int statusCode, Map headers, String response) {
                if (flowListener != null) {
                    flowListener.onComplete();
                }
            }
        });
    }

    /**
     * Valid grades are above zero: with 0 or -1 the result listener gets onError and nothing else
     * happens.
     */
    public void upgradeGrade(final Context context, final int targetGrade, final String serviceCode, final Authorization.AuthorizeResultListener resultListener, final Authorization.DoneCallback doneCallback) {
        if(targetGrade <= 0){
            Logger.error(TAG, "Illegal targetGrade:" + targetGrade);
            if (resultListener != null) {
                resultListener.onError();
            }
            return;
        }
        // When ErrorDialogHelper reports that an error must be shown, the caller sees onCancel and
        // the dialog replaces the upgrade flow.
        if (ErrorDialogHelper.shouldShowError(context)) {
            if(resultListener != null) {
                resultListener.onCancel();
            }
            ErrorDialogHelper dialogHelper = new ErrorDialogHelper(context);
            dialogHelper.show();
            return;
        }

        // The session id is refreshed first; if that fails, the caller gets onError and the
        // upgrade page never opens.
        SessionRefresher refresher = new SessionRefresher();
        refresher.refreshSessionId(context, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map headers, String response) {
                // Stored only after the refresh succeeds, so a failed refresh leaves any earlier
                // pendingCallback in place.
                pendingCallback = doneCallback;
                // The upgrade URL is extended with '&', so it already carries a query; for grade 2
                // and service code "abc" the result ends with "&target_grade=2&service_code=abc",
                // with the code appended verbatim.
                StringBuilder buffer = new StringBuilder(ApiEndpoints.getUpgradeUrl());
                buffer.append('&');
                buffer.append("target_grade");
                buffer.append('=');
                buffer.append(targetGrade);
                if (serviceCode != null) {
                    buffer.append('&');
                    buffer.append(AuthController.SERVICE_CODE_KEY);
                    buffer.append('=');
                    buffer.append(serviceCode);
                }
                SetupActivity.setupNewTask(context, buffer.toString(), new SetupActivity.SetupListener() {
                    // Cancel, deny and error only notify the caller; pendingCallback stays stored
                    // until a later success or a replacement.
                    public void onCancel() {
                        if (resultListener != null) {
                            resultListener.onCancel();
                        }
                    }

                    // Only success notifies LocalUserUpdater, which in turn delivers
                    // pendingCallback once the local user is known. The cached user still has
                    // the old grade, so it is dropped and fetched again.
                    public void onSuccess() {
                        if (resultListener != null) {
                            resultListener.onUpgrade();
                        }
                        Core.getInstance().removeLocalUser();
                        if (localUserListener != null) {
                            localUserListener.onAuthorized();
                        }
                    }

                    public void onDenied() {
                        if (resultListener != null) {
                            resultListener.onDenied();
                        }
                    }

                    public void onError() {
                        if (resultListener != null) {
                            resultListener.onError();
                        }
                    }
                });
            }

            public void onFailure(int statusCode, Map headers, String response) {
                Logger.error(TAG, "refreshSessionId failed in upgrade.");
                if (resultListener != null) {
                    resultListener.onError();
                }
            }

        });
    }

    /**
     * Same as authorizeWithGrade with UNSET_GRADE, so the Authorizer receives -1.
     */
    public void authorize(Context context, String url, final Authorization.AuthorizationListener listener, final Authorization.DoneCallback doneCallback) {
        authorizeWithGrade(context, url, listener, doneCallback, UNSET_GRADE);
    }

    public void authorizeWithGrade(final Context context, final String url, final Authorization.AuthorizationListener listener, final Authorization.DoneCallback doneCallback, final int grade) {

        // The previous pendingCallback is replaced before the flow starts, even if the flow later
        // fails.
        this.pendingCallback = doneCallback;

        setContext(context);
        setAuthListener(listener);
        // On a device where grade 1 is disabled, a dialog is shown and pressing OK starts the flow
        // with grade 2 instead; if the dialog is closed any other way, no flow starts and no
        // listener is called.
        if (1 == grade && true == DeviceInfo.isGrade1Disabled()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(ResourceIds.getStringId("gree_auth_error_by_grade1"))
                    .setPositiveButton(context.getString(ResourceIds.getStringId("gree_button_ok")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Authorizer.create(context, url, 2).start(setupCallback);
                        }
                    })
                    .create().show();            
        }else {
            
            // All other grades, including UNSET_GRADE, go to the Authorizer unchanged.
            Authorizer.create(context, url, grade).start(setupCallback);
        }
    }

    /**
     * Second OAuth step: the query is a callback URL carrying oauth_token, which is exchanged for
     * an access token, and the result is copied into the persistent TokenStore.
     */
    public void fetchAccessToken(Context context, String query, final ResultCallback<Void> callback) {
        final OAuthClient client = this.oauthClient.getClient();
        Uri queryUri = Uri.parse(query);
        String requestToken = queryUri.getQueryParameter("oauth_token");
        // The client has no token when requestToken ran in an earlier process, so the request
        // token from the URL is paired with the secret saved to the file cache.
        if (null == client.getToken()) {
            client.setTokenWithSecret(requestToken, this.tokenManager.load(requestToken));
        }

        // recorder
        final PerformanceRecorder recorder = DependencyInjector.get(PerformanceRecorder.class);
        // Every exchange records a start event and then either an end or an error event, and
        // flushes the data in both cases.
        final PerformanceData data = recorder.createData(AnalyticsEvents.ScreenType.OPEN);
        recorder.record(data, "accesstoken_get_start");

        this.oauthClient.requestAccessToken(context, query, new ResultCallback<Void>() {

            public void onSuccess(Void results) {
                recorder.record(data, "accesstoken_get_end");
                recorder.flush(data);

                String userId = client.getUserId();
                credentials.setToken(client.getToken());
                credentials.setTokenSecret(client.getTokenSecret());
                credentials.setUserId(userId);
                // The request-token secret is no longer needed once the access token is stored.
                tokenManager.clear();
                // Re-enables restartApp after a fresh sign-in.
                logoutScheduled = false;

                // Event 9 is the same code LoginClient dispatches after a password or user-id
                // login.
                sessionEvents.dispatchEvent(0, 9, null, null);
                Analytics.start();
                if (null != callback) {
                    callback.onSuccess(results);
                }
            }

            public void onFailure(OAuthRequestException exception) {
                recorder.record(data, "accesstoken_get_error");
                recorder.flush(data);

                // Cleared on failure too, so a retry needs a new requestToken call.
                tokenManager.clear();
                if (null != callback) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Logs out before the page opens, so credentials are gone even if the user then cancels; each
     * outcome goes to the caller first and then to LocalUserUpdater.
     */
    public void reauthorize(Context context, final Authorization.AuthorizationListener listener) {
        logout();
        SetupActivity.setupNewTask(context, ApiEndpoints.getReauthorizeUrl(), new SetupActivity.SetupListener() {
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
                if (localUserListener != null) {
                    localUserListener.onCancel();
                }
            }

            public void onSuccess() {
                if (listener != null) {
                    listener.onAuthorized();
                }
                if (localUserListener != null) {
                    localUserListener.onAuthorized();
                }
            }

            public void onDenied() {
                if (listener != null) {
                    listener.onDenied();
                }
                if (localUserListener != null) {
                    localUserListener.onDenied();
                }
            }

            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
                if (localUserListener != null) {
                    localUserListener.onError();
                }
            }
        });
    }
    
    /**
     * Opens the setup page with SetupActivity.setup and maps outcomes to the flow listener: cancel
     * to onSkip, error to onComplete, denial to nothing.
     */
    public void setupAuthorization(Context context, final Authorization.AuthorizeFlowListener flowListener, final Authorization.AuthorizationListener listener, final Authorization.DoneCallback callback) {
        SetupActivity.setup(context, ApiEndpoints.getSetupUrl(), new SetupActivity.SetupListener() {
            public void onCancel() {
                if (flowListener != null) {
                    flowListener.onSkip();
                }
                
            }

            // Only success stores the listener as authListener, so later setupCallback flows
            // report to it; LocalUserUpdater is not invoked on this path.
            public void onSuccess() {
                notifications.reset();
                if (flowListener != null) {
                    flowListener.onStart();
                }
                if (listener != null) {
                    setAuthListener(listener);
                    listener.onAuthorized();
                }
            }

            public void onDenied() {
                
                
            }

            public void onError() {
                if (flowListener != null) {
                    flowListener.onComplete();
                }                
            }
        });
    }

    /**
     * First OAuth step: obtains a request token, keeps it in the session client and persists its
     * secret for fetchAccessToken.
     */
    public void requestToken(Context context, final ResultCallback<String> callback) {
        // recorder
        final PerformanceRecorder recorder = DependencyInjector.get(PerformanceRecorder.class);
        final PerformanceData data = recorder.createData(AnalyticsEvents.ScreenType.OPEN);
        recorder.record(data, "requesttoken_get_start");

        Logger.debug(TAG, "requestToken");
        this.oauthClient.requestToken(context, new ResultCallback<String>() {

            public void onSuccess(String results) {
                recorder.record(data, "requesttoken_get_end");
                recorder.flush(data);

                // The save runs on a background thread and the callback fires without waiting, so
                // the file may not be written yet; fetchAccessToken only reads the file when the
                // client has no token, and a failed save is only logged.
                new Thread(new Runnable() {

                    public void run() {
                        OAuthClient client = oauthClient.getClient();
                        try {
                            tokenManager.save(client.getToken(), client.getTokenSecret());
                        } catch (IOException e) {
                            Logger.printStackTrace(TAG, e);
                        }
                    }
                }).start();
                if (null != callback) {
                    callback.onSuccess(results);
                }
            }

            public void onFailure(OAuthRequestException exception) {
                recorder.record(data, "requesttoken_get_error");
                recorder.flush(data);

                if (null != callback) {
                    callback.onFailure(exception);
                }
            }

        });
    }

    /**
     * Sets the token only on the in-memory client; callers persist it themselves, as LoginClient
     * does with its own TokenStore.
     */
    public void storeTokens(String token, String secret) {
        this.oauthClient.getClient().setTokenWithSecret(token, secret);
    }

    /**
     * Uses a fresh client built only from the configured consumer key and secret instead of
     * oauthClient; the lock is the same one signWithStoredToken and restartApp use.
     */
    public synchronized void signRequest(HttpURLConnection connection) throws OAuthException, OAuthSignatureException, OAuthTokenException {
        OAuthClient client = new OAuthClient(ConfigStore.get("consumerKey"), ConfigStore.get("consumerSecret"));
        client.sign(connection);
    }

    /**
     * Posts the current id token as JSON and reports the time from the response's HTTP Date
     * header, converted by IdTokenHelper.fromServerDate.
     */
    public void fetchServerDate(final AuthResultListener listener) {
        // id_token json.
        JSONObject json = new JSONObject();
        try {
            json.put("id_token", IdTokenHelper.getIdToken());
        } catch (JSONException ex) {
            Logger.printStackTrace(TAG, ex);
            listener.onFailure(null);
            return;
        }
        JsonRequests requests = new JsonRequests();
        requests.postJsonWithHeadersAndBody(ApiEndpoints.getIdTokenUrl(), "POST", null, json.toString(), false, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map headers, String body) {
                Logger.debug(TAG, "responseCode:" + statusCode + "  response:" + body);
                if (headers != null) {
                    // Parse Date header.
                    List<String> dateHeaders = (List<String>) headers.get("Date");
                    if (dateHeaders != null) {
                        String dateString = dateHeaders.get(0);
                        try {
                            // The pattern matches the HTTP date layout; Locale.US keeps English
                            // day and month names parseable on any device locale.
                            SimpleDateFormat serverDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.US);
                            Date serverDate = serverDateFormat.parse(dateString);
                            if (serverDate != null) {
                                Logger.verbose(TAG, "String   :" + dateString);
                                Logger.verbose(TAG, "Date     :" + serverDate.toString());
                                Logger.verbose(TAG, "UnixTime :" + serverDate.getTime());
                                if (listener != null) {
                                    listener.onSuccess(IdTokenHelper.fromServerDate(serverDate));
                                }
                                return;
                            }
                        } catch (ParseException ex) {
                            Logger.printStackTrace(TAG, ex);
                        }
                    }
                }
                // Reached when the header is absent or unparseable; the failure carries null,
                // whereas an HTTP error passes the response body.
                if (listener != null) {
                    Logger.warn(TAG, "Response error.");
                    listener.onFailure(null);
                }
            }

            // Non-success HTTP status: the raw body goes to the listener for inspection.
            public void onFailure(int statusCode, Map headers, String body) {
                Logger.error(TAG, "responseCode:" + statusCode + "  response:" + body);
                if (listener != null) {
                    listener.onFailure(body);
                }
            }
        });
    }

    public void setAutoRefresh(boolean enabled) {
        this.oauthClient.setAutoRefresh(enabled);
    }

    /**
     * Must run once before use; the token-restore step depends on the stores built just above it.
     */
    public void initialize() {
        this.localUserListener = new LocalUserUpdater(context);
        this.credentials = new TokenStore(context);
        this.tokenManager = new OAuthFileCache(context);
        this.oauthClient = new OAuthSession(false);
        // Restoring the saved token here lets signWithStoredToken work without a new OAuth
        // exchange.
        if (this.credentials.hasToken()) {
            this.oauthClient.getClient().setTokenWithSecret(this.credentials.getToken(),
                    this.credentials.getTokenSecret());
        }
        this.sessionEvents = DependencyInjector.get(TaskEventDispatcher.class);
        this.setupCallback = new SetupActivity.SetupListener() {
            public void onCancel() {
                if (authListener != null) {
                    authListener.onCancel();
                }
                if (localUserListener != null) {
                    localUserListener.onCancel();
                }
            }

            public void onSuccess() {
                // Success reports an app start, marks the controller authorized and updates locale
                // notifications before any listener is told.
                new AppStartTracker().sendAppStart();
                authorized = true;
                LocaleNotificationUpdater.update(context);                
                if (authListener != null) {
                    authListener.onAuthorized();
                }
                if (localUserListener != null) {
                    localUserListener.onAuthorized();
                }
            }

            public void onDenied() {
                if (authListener != null) {
                    authListener.onDenied();
                }
                if (localUserListener != null) {
                    localUserListener.onDenied();
                }
            }

            public void onError() {
                if (authListener != null) {
                    authListener.onError();
                }
                if (localUserListener != null) {
                    localUserListener.onError();
                }
            }
        };
    }

    /**
     * Signs with the session client, which carries the user token from the exchange or from
     * initialize.
     */
    public synchronized void signWithStoredToken(HttpURLConnection connection) throws OAuthException, OAuthSignatureException, OAuthTokenException {
        this.oauthClient.getClient().sign(connection);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * True when a token was persisted, even in a process where isAuthorized() is still false.
     */
    public boolean hasStoredCredentials() {
        return credentials.hasToken();
    }

    public String getToken() {
        return credentials.getToken();
    }

    public String getTokenSecret() {
        return credentials.getTokenSecret();
    }

    public String getUserId() {
        return credentials.getUserId();
    }

    public void activate() {
        oauthClient.activate();
    }

    public void deactivate() {
        oauthClient.deactivate();
    }

    /**
     * Leaves the authorized flag, cookies and the cached user alone; logout() clears those as
     * well.
     */
    public void clearCredentials() {
        Analytics.clear();
        credentials.clear();
        tokenManager.clear();
        oauthClient.setAuthorized(false);
    }

    /**
     * Logout from service.
     * 
     * @return <code>true</code> when the logout processing is done.
     */
    public boolean logout() {
        localUserListener.updating = false;
        authorized = false;
        // Credentials go before the cookie and user reset, so the session events dispatched
        // afterwards see no token.
        clearCredentials();
        // Same setting key LoginClient writes the server's auth bit under.
        Core.getInstance().storeLocalSetting("authBit", "0");
        new AppStartTracker().resetAppStart();
        CookieHelper.clear();
        String developmentMode = ConfigStore.get("developmentMode");  
        ConfigStore.get("serverUrlSuffix");
        // Cookies are reinitialized with a suffix from serverUrlDevSuffix (default "dev") in
        // "develop" or "developSandbox" mode, and with an empty suffix otherwise.
        CookieHelper.init(true,(developmentMode.equals("develop")||developmentMode.equals("developSandbox"))?ConfigStore.get("serverUrlDevSuffix", "dev"):"");
        Core.getInstance().removeLocalUser();  
        // Event 7 is dispatched only after all local state is cleared.
        sessionEvents.dispatchEvent(0, 7, null, null);
        return true;
    }

    /**
     * The synchronized check-and-set lets only the first of concurrent calls schedule the restart;
     * after 500 ms on the main thread it logs out and launches the app's launcher activity in a
     * cleared task.
     */
    public void restartApp() {
        synchronized (this) {
            if (logoutScheduled) {
                return;
            }
            logoutScheduled = true;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                logout();
                Context context = AuthController.this.context;
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // CLEAR_TASK with NEW_TASK removes the app's existing activities, so the relaunch
                // starts from an empty back stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(launchIntent);
            }
        }, 500);
    }

    /**
     * Internal listener that runs after each successful flow to load the local user and then
     * release pendingCallback with event 8.
     */
    private class LocalUserUpdater implements Authorization.AuthorizationListener {

        /**
         * Fixed delay between attempts in retryUpdateLocalUser.
         */
        private static final int RETRY_DELAY_MS = 3000;
        private boolean          updating       = false;
        private Context          context;

        public LocalUserUpdater(Context context) {
            this.context = context;
        }

        /**
         * Fetches the local user and, on failure, retries every 3000 ms with no attempt limit; new
         * Handler() binds to the looper of the thread running this callback.
         */
        private void retryUpdateLocalUser() {
            Logger.debug(TAG, "retry updating local user.");
            Core.getInstance().updateLocalUser(new GreeUser.GreeUserListener() {
                public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            retryUpdateLocalUser();
                        }
                    }, RETRY_DELAY_MS);
                }

                public void onSuccess(int statusCode, int totalResults, GreeUser[] users) {
                    // Without a pending callback a fetched user triggers nothing more; users[0] is
                    // taken as the local user.
                    if (pendingCallback != null) {
                        pendingCallback.onDone();
                        pendingCallback = null;
                        resultParams.put("results", users[0]);
                        sessionEvents.dispatchEvent(0, 8, null, resultParams);
                    }
                }
            });
        }

        /**
         * Event 6 goes out first; a cached user releases the callback at once and refreshes
         * notifications, otherwise the fetch retries until it succeeds.
         */
        public void onAuthorized() {
            // Update local user information.
            sessionEvents.dispatchEvent(0, 6, null, null);
            GreeUser localUser = Core.getInstance().getLocalUser();
            if (localUser != null) {
                if (pendingCallback != null) {
                    pendingCallback.onDone();
                    pendingCallback = null;
                    resultParams.put("results", localUser);
                    sessionEvents.dispatchEvent(0, 8, null, resultParams);

                }
                notifications.refresh(null);
            } else {
                retryUpdateLocalUser();
            }

            // The network service starts whether the user came from the cache or is still being
            // fetched.
            DependencyInjector.get(NetworkService.class).start();
        }

        /**
         * Denial, cancel and error need no local-user work, so these are no-ops.
         */
        public void onDenied() {
        }

        public void onCancel() {
        }

        public void onError() {
        }
    }
}
