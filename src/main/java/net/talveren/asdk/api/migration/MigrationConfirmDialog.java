/*
 * Runs an account migration flow in a popup web page and reports one outcome to a ResultListener.
 * The inner MigrationWebDialog loads the migration page and intercepts three kinds of navigation:
 * choosing a user, returning an access-token URL, and asking for authorization without SSO.
 * Choosing a user logs out and issues a GET to the migration URL. Its redirects are followed hop
 * by hop until a start-authorization or access-token scheme appears. Fetching the access token
 * then runs an agreement check on a worker thread. Most endings pass through resultCallback, which
 * hides progress, drops the web dialog and notifies the listener; show() must run first, since the
 * handlers use webDialog.
 */
package net.talveren.asdk.api.migration;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorization.AuthorizationListener;
import net.talveren.asdk.api.auth.Authorization.AuthorizeFlowListener;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AgreementChecker;
import net.talveren.asdk.core.auth.AppStartTracker;
import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthDialog;
import net.talveren.asdk.core.auth.AuthErrorHandler;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.request.RedirectResponseHandler;
import net.talveren.asdk.core.request.RequestBuilder;
import net.talveren.asdk.core.request.RequestConstants;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.request.StringResponseReader;
import net.talveren.asdk.core.request.util.HttpMethodParser;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.core.session.DeviceInfo;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.oauth.lib.exception.OAuthRequestException;

import org.json.JSONObject;

/**
 * The outer object owns the progress spinner, the context token and the listeners. The inner
 * dialog reads and writes these directly.
 */
public class MigrationConfirmDialog {

    /**
     * Outward results of the flow. In this class, onDenied is reached only from the logout
     * command's authorization listener.
     */
    public interface ResultListener {

        public void onSuccess();

        public void onCancel();

        public void onDenied();

        public void onError();
    }

    public static final int OPENED_EVENT = 1;
    public static final int CLOSED_EVENT = 2;
    private static final String TAG = "MigrationConfirmDialog";

    /**
     * The query key and value that startAuthorization checks to accept a start-authorization URL.
     */
    private static final String TARGET_PARAM = "target";
    private static final String SELF_TARGET = "self";
    private static final String METHOD_GET = "GET";
    /**
     * Each piece begins with '&', so it is appended directly onto a URL that already holds a query
     * string.
     */
    private static final String TZ_OFFSET_PARAM = "&tz_offset=";
    private static final String CONTEXT_PARAM = "&context=";
    private static final String USER_ID_PARAM = "&user_id=";

    /**
     * Internal funnel for results. Outcome has no denial value, so a denied access-token URL is
     * reported as ERROR.
     */
    private static interface ResultCallback {
        public static enum Outcome {
            SUCCEEDED,
            CANCELED,
            ERROR;
        }

        public void onResult(Outcome outcome);
    }

    private Context context;
    /**
     * At most one spinner is tracked. showProgress replaces the reference and hideProgress clears
     * it.
     */
    private ProgressDialog progressDialog;
    private AuthService authorizer;
    private AuthorizeFlowListener externalCallback;
    private ResultListener resultListener;
    private ResultCallback resultCallback;
    private MigrationWebDialog webDialog;
    /**
     * Set by the agreement dialog's answer or by the no-agreement-needed path. It is read when
     * that dialog is dismissed.
     */
    private boolean agreed = false;
    /**
     * Optional receiver of the opened and closed codes that show() relays. When it is null, the
     * codes are dropped.
     */
    private Handler handler;
    /**
     * Shared with the inner dialog. It stays null until device info is available, and it is
     * embedded as the context parameter of the migration URL.
     */
    private String contextToken;

    public MigrationConfirmDialog(Context context) {
        this.context = context;
        authorizer = DependencyInjector.get(AuthService.class);
        // Cleanup comes before notification: progress is hidden, and the dialog is dismissed and
        // nulled so the next show() builds a new one. After that the listener hears the outcome.
        // With no listener, only the cleanup happens.
        resultCallback = new ResultCallback() {

            @Override
            public void onResult(Outcome outcome) {
                hideProgress();

                if (webDialog != null) {
                    webDialog.dismiss();
                    webDialog = null;
                }

                if (resultListener != null) {
                    switch (outcome) {
                        case ERROR:
                            resultListener.onError();
                            break;
                        case CANCELED:
                            resultListener.onCancel();
                            break;
                        case SUCCEEDED:
                            resultListener.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Non-static, so its URL handling and back key act on the outer spinner, token and result
     * funnel.
     */
    protected class MigrationWebDialog extends WebViewPopupDialog {

        /**
         * Codes sent to the handler installed by show(). CANCEL_EVENT is turned into a CANCELED
         * result there and relayed as CLOSED_EVENT.
         */
        public static final int OPENED_EVENT = 1;
        public static final int CLOSED_EVENT = 2;
        public static final int CANCEL_EVENT = 3;

        private static final String USER_ID_KEY = "user_id";

        private WebViewPopupDialog.PopupDialogWebViewClient webViewClient;
        private GreeWebView popupWebView;
        private String endPoint;

        public MigrationWebDialog(Context context) {
            super(context);
            mClassType = 108;
            popupWebView = getWebView();

            // When device info is already cached, the token is made and appended now. Otherwise
            // reloadWebView fetches device info before the first load.
            endPoint = ApiEndpoints.getMigrationDialogUrl();
            if (DeviceInfo.getCached() != null) {
                contextToken = AuthContexts.create();
                endPoint = AuthContexts.append(endPoint, contextToken);
            }
        }

        /**
         * Used by startAuthorization to show the authorized URL inside this dialog.
         */
        public void loadUrl(String url) {
            popupWebView.loadUrl(url);
        }

        @Override
        protected void createWebViewClient() {
            webViewClient = new PopupDialogWebViewClient(context) {
                @Override
                protected void onDialogClose(String scheme) {
                    // Ignore
                }

                // Answers false for every auto-login attempt, whatever the URL.
                @Override
                protected boolean autoLogin(WebView view, String url, AuthorizationListener listener) {
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // While the spinner is up, every navigation is swallowed: returning true stops
                    // the web view from loading it, so one step finishes before another starts.
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        Logger.debug(TAG, "Can't process for this URL. Currently processing for others.");
                        return true;
                    }

                    // Checks run in this order: select-user scheme, access-token scheme, then the
                    // non-SSO authorize URL. Any other URL goes to the base client.
                    if (url.startsWith(AppInfo.getSelectUserScheme())) {
                        Uri uri = Uri.parse(url);
                        // This is null when the parameter is absent, and it is passed on
                        // unchanged.
                        String userId = uri.getQueryParameter(USER_ID_KEY);
                        startAuthorizedMigration(userId);
                        return true;
                    }
                    if (url.startsWith(AppInfo.getAccessTokenScheme())) {
                        handleSelfRedirect(url);
                        return true;
                    }
                    // Matches only when "&ignore_sso=1" follows the authorize URL immediately.
                    if (url.startsWith(ApiEndpoints.getAuthorizeUrl() + "&ignore_sso=1")) {
                        authorizeSso(url);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }
            };
        }

        @Override
        protected void reloadWebView() {
            // Reloads in two phases. With no token, device info is fetched first; on success the
            // token is built and the method calls itself, which now takes the else branch.
            if (contextToken == null) {
                // The page needs a context token, so fetch it before loading.
                showProgress();
                DeviceInfo.fetch(new ResponseCallback() {

                    @Override
                    public void onSuccess(int statusCode, Map headers, Object body) {
                        handleResponse(statusCode, headers, (String) body);
                    }

                    // The status, headers and body are not used; only a completed fetch matters
                    // here.
                    public void handleResponse(int statusCode, Map<String, List<String>> headers, String body) {
                        hideProgress();
                        contextToken = AuthContexts.create();
                        endPoint = AuthContexts.append(endPoint, contextToken);
                        reloadWebView();
                    }

                    // On failure the client is shown a load error with code 0 and null description
                    // and URL. The history is cleared so back does not return to a page loaded
                    // without a token.
                    @Override
                    public void onFailure(int statusCode, Map headers, String body) {
                        hideProgress();
                        webViewClient.onReceivedError(popupWebView, 0, null, null);
                        popupWebView.clearHistory();
                    }
                });
            } else {
                super.reloadWebView();
            }
        }

        @Override
        protected PopupDialogWebViewClient getWebViewClient() {
            return webViewClient;
        }

        @Override
        protected int getOpenedEvent() {
            return OPENED_EVENT;
        }

        @Override
        protected int getClosedEvent() {
            return CLOSED_EVENT;
        }

        @Override
        protected int getCancelEvent() {
            return CANCEL_EVENT;
        }

        @Override
        protected String getEndPoint() {
            return endPoint;
        }

        /**
         * Back walks the web history first. At the first page it reports CANCELED, which dismisses
         * the dialog. Returning true keeps the base class from also handling the key.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (popupWebView.canGoBack()) {
                    popupWebView.goBack();
                } else {
                    resultCallback.onResult(ResultCallback.Outcome.CANCELED);
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected OnCommandListenerAdapter getOnCommandListener() {
            return new OnPopupCommandListener() {

                @Override
                public void onLogout(CommandInterface ci, JSONObject pubObj) {
                    // Authorization is started on the UI thread.
                    ConnectivityChecker.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Forwards each result straight to resultListener, bypassing
                            // resultCallback, so here no spinner is hidden and no dialog is
                            // dismissed by these callbacks.
                            AuthorizationListener listener = new AuthorizationListener() {
                                @Override
                                public void onAuthorized() {
                                    if (resultListener != null) {
                                        resultListener.onSuccess();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (resultListener != null) {
                                        resultListener.onCancel();
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (resultListener != null) {
                                        resultListener.onError();
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    if (resultListener != null) {
                                        resultListener.onDenied();
                                    }
                                }
                            };

                            AuthorizeFlowListener flowListener = new AuthorizeFlowListener() {
                                @Override
                                public void onStart() {
                                    // On success (onStart) or cancel (onSkip) the web dialog is
                                    // closed; on error (onComplete) it stays open so the user can
                                    // retry.
                                    if (webDialog != null) {
                                        webDialog.dismiss();
                                        webDialog = null;
                                    }
                                    if (externalCallback != null) {
                                        externalCallback.onStart();
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    if (externalCallback != null) {
                                        externalCallback.onComplete();
                                    }
                                }

                                // Unlike onStart, a skip also reports a cancel outward, because
                                // the authorization listener is not relied on for that case.
                                @Override
                                public void onSkip() {
                                    if (webDialog != null) {
                                        webDialog.dismiss();
                                        webDialog = null;
                                    }
                                    if (externalCallback != null) {
                                        externalCallback.onSkip();
                                    }

                                    if (resultListener != null) {
                                        resultListener.onCancel();
                                    }
                                }
                            };

                            mAuthorizer.authorize(mContext, flowListener, listener, null);
                        }
                    });
                }
            };
        }
    }

    /**
     * A new spinner is made on each call and the old reference is overwritten. Clearing
     * FLAG_NOT_TOUCH_MODAL keeps touches outside the spinner from reaching the windows behind it,
     * and it cannot be canceled by the user.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        if (progressDialog != null) {
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.init(null, null, true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Safe to call repeatedly: after the first dismissal the reference is null and later calls do
     * nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Issues an asynchronous, unauthenticated GET. The flow moves forward only through redirects;
     * any response that reaches the callback, success or failure, ends the flow with ERROR.
     */
    private void requestMigrationPage(String url) {

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Map headers, Object body) {
                handleResponse(statusCode, headers, (String) body);
            }

            // A non-redirect response means the server never handed back an app scheme, so even a
            // success status is treated as an error.
            public void handleResponse(int statusCode, Map<String, List<String>> headers, String body) {
                Logger.error(TAG, "Response success, code: " + statusCode + " with response: " + body);
                resultCallback.onResult(ResultCallback.Outcome.ERROR);
            }

            @Override
            public void onFailure(int statusCode, Map headers, String body) {
                Logger.error(TAG, "Response failure, code: " + statusCode + " with response: " + body);
                resultCallback.onResult(ResultCallback.Outcome.ERROR);
            }
        };

        // Dispatches on each redirect location. A start-authorization scheme goes to token
        // request, an access-token scheme goes to token fetch, and any other URL is requested
        // again, so a chain of plain redirects issues one GET per hop.
        RedirectResponseHandler.RedirectListener listener = new RedirectResponseHandler.RedirectListener() {
            @Override
            public void onRedirect(String location) {
                Logger.debug(TAG, "redirect to : " + location);
                if (location.startsWith(AppInfo.getStartAuthorizationScheme())) {
                    startAuthorization(location);
                } else if (location.startsWith(AppInfo.getAccessTokenScheme())) {
                    fetchAccessToken(location);
                } else {
                    requestMigrationPage(location);
                }
            }
        };

        RedirectResponseHandler redirectHandler =
                new RedirectResponseHandler<>(callback, listener);
        StringResponseReader stringReader = new StringResponseReader();
        new RequestBuilder(url, HttpMethodParser.fromName(METHOD_GET))
                .setAuthType(RequestConstants.AuthType._NONE).setSync(false)
                .execute(stringReader, redirectHandler);
    }

    private void startAuthorizedMigration(String userId) {

        // Disables the dialog's dismiss button while the spinner runs. webDialog is non-null here,
        // since only its web view client calls this.
        webDialog.switchDismissButton(false);
        showProgress();
        // The current session is logged out before the migration request is sent.
        authorizer.logout();

        // For example, with token "abc", user id "42" and offset "9", this yields the migration
        // URL followed by "&context=abc&user_id=42&tz_offset=9".
        String url =
                ApiEndpoints.getMigrationUrl() + CONTEXT_PARAM + contextToken + USER_ID_PARAM
                        + userId + TZ_OFFSET_PARAM + ConnectivityChecker.getTimeZoneOffset();
        requestMigrationPage(url);
    }

    /**
     * Same guards as a user selection, but with no logout. The URL goes straight to the token
     * fetch.
     */
    private void handleSelfRedirect(String url) {
        webDialog.switchDismissButton(false);
        showProgress();
        fetchAccessToken(url);
    }

    /**
     * Success and error close the dialog and report outward. Denial and cancel only hide the
     * spinner, so the page stays open for another choice.
     */
    private void authorizeSso(String url) {
        showProgress();
        AuthorizationListener listener = new AuthorizationListener() {
            @Override
            public void onAuthorized() {
                hideProgress();

                if (webDialog != null) {
                    webDialog.dismiss();
                    webDialog = null;
                }

                if (resultListener != null) {
                    resultListener.onSuccess();
                }
            }

            @Override
            public void onDenied() {
                hideProgress();
            }

            @Override
            public void onError() {
                hideProgress();

                if (webDialog != null) {
                    webDialog.dismiss();
                    webDialog = null;
                }

                if (resultListener != null) {
                    resultListener.onError();
                }
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        };

        // Runs the shared authorizer with a null second argument and grade 2.
        authorizer.authorizeWithGrade(context, null, listener, null, 2);
    }

    /**
     * webDialog exists only between show() and the next result that clears it, so this must be
     * called within that window.
     */
    public void setDialogProportion(double widthRate, double heightRate) {
        webDialog.setProportion(widthRate, heightRate);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Package-private. A null URL ends the flow with ERROR before any request is made.
     */
    void startAuthorization(String url) {
        if (url == null) {
            Logger.warn(TAG, "Illegal scheme for start-authorization.");
            resultCallback.onResult(ResultCallback.Outcome.ERROR);
            return;
        }

        // Auto refresh is switched on just around the token request call.
        authorizer.setAutoRefresh(true);
        authorizer.requestToken(null, new AuthController.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The check applies to the start-authorization URL, not the token result. For
                // example, "...?target=self" passes through the target parameter, and a URL
                // beginning with the trusted authorization URL passes whatever its target.
                Uri uri = Uri.parse(url);
                String target = uri.getQueryParameter(TARGET_PARAM);
                if (SELF_TARGET.equals(target) || url.startsWith(AppInfo.getTrustedAuthorizationUrl())) {
                    // Either the result is shown in the dialog, with the spinner hidden so the
                    // user can act on it, or it is fetched as another hop of the redirect chain.
                    if (ApiEndpoints.loadsAuthorizationInWebView()) {
                        hideProgress();
                        if (webDialog != null) {
                            webDialog.loadUrl(result);
                        }
                    } else {
                        requestMigrationPage(result);
                    }
                } else {
                    // An untrusted start-authorization URL ends the flow with ERROR.
                    resultCallback.onResult(ResultCallback.Outcome.ERROR);
                }
            }

            @Override
            public void onFailure(OAuthRequestException error) {
                // The shared handler gets the context and null for its other arguments, then the
                // flow ends with ERROR.
                AuthErrorHandler.handle(error, context, null, null, null);
                resultCallback.onResult(ResultCallback.Outcome.ERROR);
            }
        });
        authorizer.setAutoRefresh(false);
    }

    /**
     * Only the logout command's flow listener reads this.
     */
    public void setExternalCallback(AuthorizeFlowListener listener) {
        externalCallback = listener;
    }

    /**
     * The listener is replaced on each call. The dialog is built lazily and reused while it
     * exists; since results null it, a show() after a result gets a new one.
     */
    public void show(ResultListener listener) {

        resultListener = listener;

        if (webDialog == null) {
            webDialog = new MigrationWebDialog(context);
            webDialog.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A cancel both ends the flow as CANCELED and is relayed as a close. Other
                    // codes are relayed unchanged.
                    int what = msg.what;
                    // A cancel is reported outward as a close.
                    if (what == MigrationWebDialog.CANCEL_EVENT) {
                        resultCallback.onResult(ResultCallback.Outcome.CANCELED);
                        what = MigrationWebDialog.CLOSED_EVENT;
                    }

                    if (handler != null) {
                        handler.sendMessage(Message.obtain(handler, what));
                    }
                }
            });
        }

        webDialog.show();
    }

    /**
     * Package-private entry point shared by the access-token redirect and direct self redirects.
     */
    void fetchAccessToken(String url) {
        if (url == null) {
            Logger.warn(TAG, "Illegal scheme for get-accesstoken.");
            resultCallback.onResult(ResultCallback.Outcome.ERROR);
            return;
        }

        Uri uri = Uri.parse(url);
        // Any non-empty "denied" parameter ends the flow with ERROR, not with a denial.
        if (!TextUtils.isEmpty(uri.getQueryParameter("denied"))) {
            Logger.debug(TAG, "SSO is denied");
            resultCallback.onResult(ResultCallback.Outcome.ERROR);
            return;
        }

        authorizer.fetchAccessToken(null, url, new AuthController.ResultCallback<Void>() {

            @Override
            public void onSuccess(Void value) {
                // The app start is tracked before the agreement check begins.
                new AppStartTracker().trackAppStart();

                // check() is run off the UI thread, and its result is read right after it returns.
                Thread submit = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        AgreementChecker.AgreementListener privacyListener = new AgreementChecker.AgreementListener() {
                            @Override
                            public void onAgreementRequired(String key) {
                                // When the check asks for agreement, the user's answer is stored
                                // both in this object and in SetupActivity.
                                AuthDialog authDialog = new AuthDialog(context, key,
                                        new AuthDialog.AuthListener() {

                                            @Override
                                            public void onResult(boolean accepted) {
                                                agreed = accepted;
                                                SetupActivity.setAgreed(agreed);
                                            }
                                        });

                                authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        // Decided only when the agreement dialog closes. Accepted
                                        // maps to SUCCEEDED and declined maps to CANCELED, however
                                        // the dialog was dismissed.
                                        ResultCallback.Outcome result = ResultCallback.Outcome.ERROR;

                                        if (agreed) {
                                            Logger.error(TAG,
                                                    "Succeed to get access token after agreement");

                                            // The setup notice is sent only when the injected
                                            // service is the concrete AuthController.
                                            if (authorizer instanceof AuthController) {
                                                ((AuthController) authorizer).notifySetupSuccess();
                                            }

                                            result = ResultCallback.Outcome.SUCCEEDED;
                                        } else {
                                            result = ResultCallback.Outcome.CANCELED;
                                        }

                                        resultCallback.onResult(result);
                                    }
                                });

                                authDialog.show();
                            }
                        };

                        AgreementChecker loader = new AgreementChecker(context).setForced(true).setListener(privacyListener);
                        loader.check();

                        // A null result is read as "no agreement needed". Agreement is recorded as
                        // given, and success is reported on the UI thread.
                        if (loader.getResult() == null) {
                            ConnectivityChecker.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Logger.error(TAG, "Succeed to get access token");

                                    agreed = true;
                                    SetupActivity.setAgreed(agreed);

                                    if (authorizer instanceof AuthController) {
                                        ((AuthController) authorizer).notifySetupSuccess();
                                    }
                                    resultCallback.onResult(ResultCallback.Outcome.SUCCEEDED);
                                }
                            });
                        }
                    }
                });

                // The token callback returns at once. The outcome arrives later, from the worker
                // thread or the agreement dialog.
                submit.start();
            }

            @Override
            public void onFailure(OAuthRequestException error) {
                // A failed token fetch ends the flow with ERROR.
                Logger.error(TAG, "Failed to get access token");
                resultCallback.onResult(ResultCallback.Outcome.ERROR);
            }
        });
    }

    /**
     * Replaces the listener without showing the dialog, so later results go to the new listener.
     */
    void setResultListener(ResultListener listener) {
        resultListener = listener;
    }
}
