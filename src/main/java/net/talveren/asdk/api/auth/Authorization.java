package net.talveren.asdk.api.auth;

import android.app.Activity;

import net.talveren.asdk.api.ApiSettings;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;

/**
 * Class for authorization method namespace.
 */
public final class Authorization {

    public interface AuthorizationListener {
        public void onAuthorized();

        public void onCancel();

        public void onDenied();

        public void onError();
    }

    public interface DoneCallback {
        public void onDone();
    }

    public interface AuthorizeFlowListener {
        public void onStart();

        public void onSkip();

        public void onComplete();
    }

    public interface AuthorizeResultListener {

        public void onUpgrade();
        public void onCancel();
        public void onDenied();
        public void onError();

    }

    /**
     * Upgrade the grade of the authorization.
     *
     * @param activity The activity of which requesting the authorization.
     */
    public static void authorize(final Activity activity, int upgradeToGrade, final AuthorizeResultListener listener) {
        // Without a DoneCallback; use the four-argument overload to be told when the upgrade flow
        // finishes.
        getAuthorizer().upgradeGrade(activity, upgradeToGrade, null, listener, null);
    }

    /**
     * Upgrade the grade of the authorization.
     *
     * @param activity The activity of which requesting the authorization.
     */
    public static void authorize(final Activity activity, int upgradeToGrade, final AuthorizeResultListener listener, DoneCallback doneCallback) {
        getAuthorizer().upgradeGrade(activity, upgradeToGrade, null, listener, doneCallback);
    }

    /**
     * Authorize.
     *
     * @param listener A {@link AuthorizationListener} listener
     */
    public static void authorize(final Activity activity, final AuthorizationListener listener) {
        getAuthorizer().authorize(activity, null, listener, null);
    }


    /**
     * Authorize.
     *
     * @param listener A {@link AuthorizationListener} listener
     */
    public static void authorize(final Activity activity, final AuthorizationListener listener,
                                 DoneCallback doneCallback) {
        getAuthorizer().authorize(activity, null, listener, doneCallback);
    }

    /**
     * Authorize with the given grade.
     *
     * @param listener A {@link AuthorizationListener} listener
     * @param doneCallback A {@link DoneCallback} listener
     * @param grade The grade which will be used in the session.
     */
    public static void authorize(final Activity activity,
                                 final AuthorizationListener listener,
                                 DoneCallback doneCallback,
                                 int grade) {
        getAuthorizer().authorizeWithGrade(activity, null, listener, doneCallback, grade);
    }

    /**
     * Start the authorization flow
     *
     * @param listener A {@link AuthorizeFlowListener} listener
     */
    public static void authorize(Activity activity, AuthorizeFlowListener listener) {
        // Passes true for silentFailed; use the boolean overload to choose the failure behaviour.
        getAuthorizer().refreshAuthorization(activity, listener, true);
    }


    /**
     * Start the authorization flow
     *
     * @param authorizeFlowListener A {@link AuthorizeFlowListener} listener
     * @param authorizationListener A {@link AuthorizationListener} listener
     */
    public static void authorize(Activity activity,
                                 AuthorizeFlowListener authorizeFlowListener,
                                 AuthorizationListener authorizationListener) {
        // Differs from the AuthorizeFlowListener-only overload: this calls setupAuthorization
        // rather than refreshAuthorization.
        getAuthorizer().setupAuthorization(activity, authorizeFlowListener, authorizationListener, null);
    }

    /**
     * Start the authorization flow
     *
     * @param authorizeFlowListener A {@link AuthorizeFlowListener} listener
     * @param authorizationListener A {@link AuthorizationListener} listener
     */
    public static void authorize(Activity activity,
                                 AuthorizeFlowListener authorizeFlowListener,
                                 AuthorizationListener authorizationListener,
                                 DoneCallback doneCallback) {
        getAuthorizer().setupAuthorization(activity, authorizeFlowListener, authorizationListener, doneCallback);
    }

    /**
     * Refresh authorization credential
     *
     * @param activity
     * @param authorizeFlowListener A {@link AuthorizeFlowListener} listener
     * @param silentFailed
     */
    public static void authorize(Activity activity,
                                 AuthorizeFlowListener authorizeFlowListener,
                                 boolean silentFailed) {
        getAuthorizer().refreshAuthorization(activity, authorizeFlowListener, silentFailed);
    }

    public static final int MODE_NONE  = 0;
    public static final int MODE_ONE   = 1;
    public static final int MODE_TWO   = 2;
    public static final int MODE_THREE   = 3;

    /**
     * The alias constants equal MODE_ONE and MODE_TWO, so either name can be passed and compared.
     */
    public final static int MODE_ONE_ALIAS = 1;
    public final static int MODE_TWO_ALIAS = 2;


    /**
     * Get AuthService instance for authorization process.
     */
    private static AuthService getAuthorizer() {
        // Looked up on each call: initialising the SDK again replaces the injector and every
        // service in it, and a copy kept here would go on answering from the dropped one.
        return DependencyInjector.get(AuthService.class);
    }

    /**
     * Check authorized or not.
     *
     * @return Returns false if there is no OAuth token or OAuth token secret, returns true otherwise.
     */
    public static boolean isAuthorized() {
        // Both checks must pass; a session the service reports authorized is still false when no
        // credentials are stored.
        return getAuthorizer().isAuthorized() && getAuthorizer().hasStoredCredentials();
    }

    /**
     * Check upgrade required or not.
     *
     * @return True if there is stored credential, false otherwise
     */
    public static boolean isUpgradeRequired() {
        // The result is exactly hasStoredCredentials, so it is true whenever credentials exist,
        // whatever their grade.
        return getAuthorizer().hasStoredCredentials();
    }

    /**
     * Get current OAuth token.
     *
     * @return Returns OAuth token.
     */
    public static String getAccessToken() {
        return getAuthorizer().getToken();
    }

    /**
     * Get current OAuth token secret.
     *
     * @return Returns OAuth token secret.
     */
    public static String getRefreshToken() {
        // Despite the method name, this returns the OAuth token secret.
        return getAuthorizer().getTokenSecret();
    }

    /**
     * Get application url
     */
    public static String getApplicationUrl() {
        String applicationId = ConfigStore.get(
                ApiSettings.applicationIdKey);
        // The URL is rewritten from https to http; only the first "https:" substring matters in
        // practice, though replace changes every occurrence.
        return ApiEndpoints.getAppUrl(applicationId).replace("https:", "http:");
    }

}
