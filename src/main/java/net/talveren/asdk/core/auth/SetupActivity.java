package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Collections;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.auth.flow.Authorizer;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.session.DeviceInfo;

/**
 * Full-screen web view for the platform's sign-in pages: setup, authorize, upgrade, reauthorize.
 * A page ends by going to a URL of the application's scheme (AppInfo):
 * <ul>
 * <li>success: the listener's onSuccess;</li>
 * <li>cancel: onCancel, or onDenied when it carries a non-empty "denied";</li>
 * <li>start_authorization[?grade=N]: local credentials are dropped and a new sign-in starts
 * (Authorizer), which takes over the listener;</li>
 * <li>authorized, sso, external: handed to the AuthFlow, which from then on reports to the
 * listener; this screen stays until it does, so that the flow's dialogs have a window.</li>
 * </ul>
 * Back on the first page, the dismiss button, or a page that fails to load end the screen with
 * onCancel, onCancel or onError. Started with a redirect URI as its data, it hands that URI to the
 * AuthFlow at once.
 */
public class SetupActivity extends Activity {

    private static final String TAG = "SetupActivity";

    private static final String EXTRA_URL = "url";

    private static final String UUID_HEADER = "X-Device-Uuid";

    public interface SetupListener {
        void onSuccess();

        void onCancel();

        void onDenied();

        void onError();
    }

    private enum Outcome {
        SUCCESS, CANCEL, DENIED, ERROR
    }

    /**
     * The listener of the screen being started; one sign-in screen runs at a time.
     */
    private static SetupListener pendingListener;

    /**
     * Volatile: AgreementChecker reads it off the main thread.
     */
    private static volatile boolean agreed = false;

    private SetupListener listener;

    private WebView webView;

    private Button dismissButton;

    private AuthFlow handedOverTo;

    public static void setup(Context context, String url, SetupListener listener) {
        setup(context, new Intent(context, SetupActivity.class), url, listener);
    }

    /**
     * @param intent the intent that starts this activity or a subclass
     */
    public static void setup(Context context, Intent intent, String url, SetupListener listener) {
        pendingListener = listener;
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void setupNewTask(Context context, String url, SetupListener listener) {
        Intent intent = new Intent(context, SetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setup(context, intent, url, listener);
    }

    /**
     * Records whether the user agreed to the terms of use in this process.
     */
    public static void setAgreed(boolean agreed) {
        SetupActivity.agreed = agreed;
    }

    public static boolean isAgreed() {
        return agreed;
    }

    /**
     * The setup, upgrade and reauthorize pages are loaded with the installation's UUID in the
     * X-Device-Uuid header.
     */
    protected boolean needUuid(String uri) {
        // Prefix tests, so these pages' query strings and subpaths match too.
        return uri.startsWith(ApiEndpoints.getSetupUrl()) || uri.startsWith(ApiEndpoints.getUpgradeUrl())
                || uri.startsWith(ApiEndpoints.getReauthorizeUrl());
    }

    /**
     * The platform's pages carry their own cancel link; pages of other hosts get the dismiss
     * button.
     */
    protected boolean needDismissButton(String uri) {
        return !ApiEndpoints.isTrustedUrl(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taken and cleared, so a later screen never reuses this listener.
        listener = pendingListener;
        pendingListener = null;

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        // The sign-in pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SetupWebViewClient());
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        dismissButton = new Button(this);
        dismissButton.setText(ResourceIds.getStringId("gree_setup_dismiss"));
        dismissButton.setVisibility(View.GONE);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        root.addView(dismissButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        // A redirect URI as data skips loading and goes straight to the AuthFlow.
        Uri data = getIntent().getData();
        if (data != null) {
            handOver(data);
        } else {
            load(getIntent().getStringExtra(EXTRA_URL));
        }
    }

    private void load(String url) {
        dismissButton.setVisibility(needDismissButton(url) ? View.VISIBLE : View.GONE);
        // The header goes with this load only; the pages' own navigation would not carry it, which
        // is why shouldOverrideUrlLoading reloads such URLs here.
        if (needUuid(url)) {
            webView.loadUrl(url, Collections.singletonMap(UUID_HEADER, DeviceInfo.getUuid()));
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Ends the screen and tells the listener, once.
     */
    private void report(Outcome outcome) {
        // The listener is cleared before it is called, so a second outcome, such as a load error
        // after cancel, reaches nobody.
        finish();
        SetupListener target = listener;
        listener = null;
        if (target == null) {
            return;
        }
        switch (outcome) {
            case SUCCESS:
                target.onSuccess();
                break;
            case CANCEL:
                target.onCancel();
                break;
            case DENIED:
                target.onDenied();
                break;
            default:
                target.onError();
                break;
        }
    }

    private void cancel() {
        // After a hand-over, the flow decides the outcome and reports it.
        if (handedOverTo != null) {
            handedOverTo.onCancelled();
        } else {
            report(Outcome.CANCEL);
        }
    }

    /**
     * Lets the AuthFlow go on with a redirect; the flow reports to this screen's listener and the
     * screen ends when it does.
     */
    private void handOver(Uri uri) {
        // Taken from this screen so that the screen's own outcomes, such as back or a load error,
        // no longer reach the listener. Each wrapper below ends the screen before passing on.
        final SetupListener target = listener;
        listener = null;
        AuthFlow flow = DependencyInjector.get(AuthFlow.class);
        handedOverTo = flow;
        flow.init(DependencyInjector.get(AuthService.class), this, new SetupListener() {
            public void onSuccess() {
                finish();
                if (target != null) {
                    target.onSuccess();
                }
            }

            public void onCancel() {
                finish();
                if (target != null) {
                    target.onCancel();
                }
            }

            public void onDenied() {
                finish();
                if (target != null) {
                    target.onDenied();
                }
            }

            public void onError() {
                finish();
                if (target != null) {
                    target.onError();
                }
            }
        });
        flow.setFinished(false);
        flow.handleRedirect(uri);
    }

    /**
     * A new sign-in replaces the local credentials; the Authorizer opens the authorize page in a
     * new screen and reports to this screen's listener.
     */
    private void startAuthorization(Uri uri) {
        // -1 when the URL has no grade or one that is not a number.
        int grade = -1;
        String gradeParam = uri.getQueryParameter("grade");
        if (!TextUtils.isEmpty(gradeParam)) {
            try {
                grade = Integer.parseInt(gradeParam);
            } catch (NumberFormatException e) {
                Logger.printStackTrace(TAG, e);
            }
        }
        // The listener passes to the Authorizer. Credentials are cleared before the new sign-in
        // starts, and this screen ends after it.
        SetupListener target = listener;
        listener = null;
        DependencyInjector.get(AuthService.class).clearCredentials();
        Authorizer.create(getApplicationContext(), null, grade).start(target);
        finish();
    }

    private boolean handleSchemeUrl(String url) {
        Uri uri = Uri.parse(url);
        // The prefixes are tried in this order and the first match wins.
        if (url.startsWith(AppInfo.getSuccessUrl())) {
            report(Outcome.SUCCESS);
        } else if (url.startsWith(AppInfo.getCancelUrl())) {
            report(TextUtils.isEmpty(uri.getQueryParameter("denied")) ? Outcome.CANCEL : Outcome.DENIED);
        } else if (url.startsWith(AppInfo.getStartAuthorizationScheme())) {
            startAuthorization(uri);
        } else if (url.startsWith(AppInfo.getAuthorizedUrlPrefix()) || url.startsWith(AppInfo.getSsoUrlPrefix())
                || url.startsWith(AppInfo.getExternalUrlPrefix())) {
            handOver(uri);
        } else {
            Logger.warn(TAG, "unknown scheme url: " + url);
        }
        // Every scheme URL, even an unknown one, is kept out of the web view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through page history only before a hand-over; after it, and on the first
            // page, back cancels.
            if (handedOverTo == null && webView.canGoBack()) {
                webView.goBack();
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class SetupWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(AppInfo.getScheme() + "://")) {
                return handleSchemeUrl(url);
            }
            // Loads the URL again through load() so it gets the UUID header; true stops the web
            // view's own load.
            if (needUuid(url)) {
                load(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every page, redirects too, so the button always matches the page shown.
            dismissButton.setVisibility(needDismissButton(url) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error(TAG, "page failed: " + errorCode + " " + description + " " + failingUrl);
            // After a hand-over, a page error leaves the outcome to the AuthFlow.
            if (handedOverTo == null) {
                report(Outcome.ERROR);
            }
        }
    }
}
