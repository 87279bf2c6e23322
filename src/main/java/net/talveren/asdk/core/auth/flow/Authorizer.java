package net.talveren.asdk.core.auth.flow;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthErrorHandler;
import net.talveren.asdk.core.auth.AuthFlow;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.auth.sso.SsoLauncher;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.oauth.lib.exception.OAuthRequestException;

/**
 * Drives one sign-in: gets a request token, opens the authorize page in SetupActivity and sets
 * the AuthFlow up to take the page's redirect. The listener hears the outcome once. A device that
 * holds credentials already is signed in: the listener gets onSuccess at once.
 */
public final class Authorizer {

    private final Context context;
    private final String url;
    private final int grade;

    private Authorizer(Context context, String url, int grade) {
        this.context = context;
        this.url = url;
        this.grade = grade;
    }

    /**
     * @param url where the sign-in was started from, passed to the authorize page as "from"; may
     *            be null
     * @param grade the grade asked for, passed as "grade"; negative for none
     */
    public static Authorizer create(Context context, String url, int grade) {
        return new Authorizer(context, url, grade);
    }

    /**
     * Parameters are appended with "&", so authorizeUrl must already carry a query. Grade 2 and
     * url "a b" append "&grade=2&from=a%20b".
     */
    private String buildPageUrl(String authorizeUrl) {
        StringBuilder page = new StringBuilder(authorizeUrl);
        // Grade 0 is sent; only negatives leave it out.
        if (grade >= 0) {
            page.append("&grade=").append(grade);
        }
        if (url != null) {
            page.append("&from=").append(Uri.encode(url));
        }
        return page.toString();
    }

    public void start(final SetupActivity.SetupListener listener) {
        final AuthService authService = DependencyInjector.get(AuthService.class);
        final AuthFlow flow = DependencyInjector.get(AuthFlow.class);
        // Whatever ends the sign-in, a later redirect no longer belongs to it.
        final SetupActivity.SetupListener done = new SetupActivity.SetupListener() {
            public void onSuccess() {
                flow.setFinished(true);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            public void onCancel() {
                flow.setFinished(true);
                if (listener != null) {
                    listener.onCancel();
                }
            }

            public void onDenied() {
                flow.setFinished(true);
                if (listener != null) {
                    listener.onDenied();
                }
            }

            public void onError() {
                flow.setFinished(true);
                if (listener != null) {
                    listener.onError();
                }
            }
        };

        // Already signed in: no token is requested and no page is opened. done still marks the
        // flow finished.
        if (authService.hasStoredCredentials()) {
            ConnectivityChecker.runOnUiThread(new Runnable() {
                public void run() {
                    done.onSuccess();
                }
            });
            return;
        }

        // Activation is undone by deactivate only on the failure path, after the error dialog
        // closes.
        authService.activate();
        authService.requestToken(context, new AuthController.ResultCallback<String>() {
            public void onSuccess(String authorizeUrl) {
                String pageUrl = buildPageUrl(authorizeUrl);
                // The flow is set up before the page opens, so the page's redirect finds it.
                // setExtras(null) drops extras left by an earlier sign-in. setFinished(false)
                // comes last, re-arming a flow that an earlier sign-in left finished.
                flow.init(authService, context, done);
                flow.setRedirectUrl(pageUrl);
                // LAUNCH_FAILED from SsoLauncher becomes flow.onFailed on the main thread; other
                // messages are ignored.
                flow.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == SsoLauncher.LAUNCH_FAILED) {
                            flow.onFailed();
                        }
                    }
                });
                flow.setExtras(null);
                flow.setFinished(false);
                SetupActivity.setup(context, pageUrl, done);
            }

            public void onFailure(OAuthRequestException exception) {
                // The listener hears onError only once the error dialog is closed.
                AuthErrorHandler.showError(exception, context, null, null, new AuthErrorHandler.Callback() {
                    public void onClosed() {
                        authService.deactivate();
                        done.onError();
                    }
                });
            }
        });
    }
}
