package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talveren.asdk.R;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

import org.json.JSONObject;

/**
 * A dialog showing one page of the platform in a GreeWebView, under a title bar with a dismiss
 * button. A subclass names the page (getEndPoint), makes its web view client and gives the event
 * numbers that the Handler of setHandler gets when the dialog opens, closes, or is cancelled
 * (Back or the dismiss button). The same events go to the TaskEventDispatcher under mClassType.
 * <p>
 * The page closes the dialog by moving to "&lt;app scheme&gt;://close" or by sending the "close"
 * command.
 */
public abstract class WebViewPopupDialog extends Dialog {

    /** setTitleType: the title bar holds the dismiss button only. */
    public static final int TITLE_TYPE_PLAIN = 0;
    /** setTitleType: the title bar also shows the text of setTitle. */
    public static final int TITLE_TYPE_TEXT = 2;

    /** setRequestType: the end point is loaded with GET. */
    public static final int REQUEST_TYPE_GET = 1;
    /** setRequestType: the data of setPostData is POSTed to the end point. */
    public static final int REQUEST_TYPE_POST = 2;

    /**
     * For example, a 1080 x 1920 screen gives a 972 x 1728 dialog.
     */
    private static final double DEFAULT_PROPORTION = 0.9;

    /**
     * The command listener type under the dialog's own name, so that subclasses in any package
     * can name it plainly.
     */
    public static class OnCommandListenerAdapter extends CommandInterface.OnCommandListenerAdapter {
    }

    /**
     * The dialog's default command listener: the "close" command closes the dialog. A subclass
     * that handles more commands extends it.
     */
    public class OnPopupCommandListener extends OnCommandListenerAdapter {
        protected OnPopupCommandListener() {
        }

        @Override
        public void onClose(CommandInterface ci, JSONObject params) {
            // dismiss, not cancel, so the closed event is sent rather than the cancel event.
            dismiss();
        }
    }

    /**
     * What the popups ask of the authorization service.
     */
    protected static class PopupAuthorizer {

        /**
         * Runs the setup (login) flow of the authorization service.
         */
        public void authorize(Context context, Authorization.AuthorizeFlowListener flowListener,
                Authorization.AuthorizationListener listener, Authorization.DoneCallback doneCallback) {
            DependencyInjector.get(AuthService.class).setupAuthorization(context, flowListener, listener, doneCallback);
        }

        /**
         * Drops the credentials of an authorization the user turned down.
         */
        public void cancelAuthorization() {
            DependencyInjector.get(AuthService.class).clearCredentials();
        }
    }

    /**
     * The web view client of a popup. A move to the close URL calls onDialogClose and closes the
     * dialog; a move to the authorize page runs the SDK's authorization (autoLogin) and reloads
     * the dialog's page when it succeeds, or cancels the dialog when it does not. A load error
     * shows a short error page in the web view.
     */
    public abstract class PopupDialogWebViewClient extends CoreWebViewClient {

        private final Authorization.AuthorizationListener authorizationListener = new Authorization.AuthorizationListener() {
            @Override
            public void onAuthorized() {
                // Loads the end point again, with the same GET or POST as before.
                reloadWebView();
            }

            @Override
            public void onCancel() {
                // Cancelling sends the cancel event, not the closed event.
                cancel();
            }

            @Override
            public void onDenied() {
                cancel();
            }

            @Override
            public void onError() {
                cancel();
            }
        };

        public PopupDialogWebViewClient(Context context) {
            // mProgressBar is set in the dialog's constructor before createWebViewClient runs, so
            // the bar passed here is not null.
            super(context, mProgressBar);
        }

        /**
         * Called with the close URL before the dialog closes.
         */
        protected abstract void onDialogClose(String url);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix match, so "<scheme>://close?x=1" also closes, and onDialogClose gets the
            // whole URL.
            if (url.startsWith(AppInfo.getScheme() + "://close")) {
                onDialogClose(url);
                // A dismiss leaves mCancelled false, so onStop sends the closed event.
                dismiss();
                return true;
            }
            // Every other URL is left to autoLogin, which decides whether the load is taken over.
            return autoLogin(view, url, authorizationListener);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error text replaces the failed page. It has no base URL, so relative links in it
            // resolve to nothing.
            String html = "<html><body><p>" + getContext().getString(R.string.webview_popup_error) + "</p></body></html>";
            view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    protected Context mContext;
    protected int mClassType;
    protected PopupAuthorizer mAuthorizer = new PopupAuthorizer();

    private GreeWebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private View mDismissButton;
    private Handler mHandler;
    private int mTitleType = TITLE_TYPE_PLAIN;
    private int mRequestType = REQUEST_TYPE_GET;
    /**
     * With REQUEST_TYPE_POST and no setPostData, an empty body is POSTed.
     */
    private String mPostData = "";
    private double mWidthRate = DEFAULT_PROPORTION;
    private double mHeightRate = DEFAULT_PROPORTION;
    private boolean mCancelled;

    public WebViewPopupDialog(Context context) {
        super(context);
        mContext = context;

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_popup_dialog);
        mWebView = (GreeWebView) findViewById(R.id.webview_popup_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_popup_progress);
        mTitleView = (TextView) findViewById(R.id.webview_popup_title);
        mDismissButton = findViewById(R.id.webview_popup_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // Applies the default TITLE_TYPE_PLAIN, so the title text starts hidden.
        setTitleType(mTitleType);

        mWebView.setUp();
        // Called from the constructor, so it runs before any field of the subclass is set. It may
        // use only what the dialog itself has set up so far.
        createWebViewClient();
        mWebView.setWebViewClient(getWebViewClient());
        // The listener is fixed here. A subclass changes it by overriding getOnCommandListener,
        // which also runs before the subclass's fields are set.
        mWebView.addNewListener(getOnCommandListener());
    }

    /**
     * Makes the client that getWebViewClient returns; called once, from the constructor.
     */
    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    protected abstract int getOpenedEvent();

    protected abstract int getClosedEvent();

    /**
     * @return the event sent instead of the closed event when the dialog is cancelled; the closed
     *         event unless overridden
     */
    protected int getCancelEvent() {
        return getClosedEvent();
    }

    /**
     * @return the URL of the dialog's page, loaded when the dialog opens; null loads nothing
     */
    protected abstract String getEndPoint();

    /**
     * @return the listener the web view gets when the dialog is made
     */
    protected OnCommandListenerAdapter getOnCommandListener() {
        return new OnPopupCommandListener();
    }

    /**
     * Loads the end point, with GET or, for REQUEST_TYPE_POST, by POSTing the post data.
     */
    protected void reloadWebView() {
        String endPoint = getEndPoint();
        if (endPoint == null) {
            return;
        }
        if (mRequestType == REQUEST_TYPE_POST) {
            // getBytes uses the default charset, which is UTF-8 on Android, so non-ASCII form data
            // is sent as UTF-8.
            mWebView.postUrl(endPoint, mPostData.getBytes());
        } else {
            mWebView.loadUrl(endPoint);
        }
    }

    public GreeWebView getWebView() {
        return mWebView;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sizes the dialog as parts of the screen's width and height, for example 0.9 and 0.8.
     */
    public void setProportion(double widthRate, double heightRate) {
        mWidthRate = widthRate;
        mHeightRate = heightRate;
        // When the dialog is not showing, the new rates take effect when it opens.
        if (isShowing()) {
            applyProportion();
        }
    }

    private void applyProportion() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The cast drops the fraction: 1081 * 0.9 = 972.9 gives 972. Rates above 1 make the dialog
        // larger than the screen.
        getWindow().setLayout((int) (metrics.widthPixels * mWidthRate), (int) (metrics.heightPixels * mHeightRate));
    }

    public void switchDismissButton(boolean show) {
        mDismissButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * @param type TITLE_TYPE_PLAIN or TITLE_TYPE_TEXT
     */
    public void setTitleType(int type) {
        mTitleType = type;
        mTitleView.setVisibility(type == TITLE_TYPE_TEXT ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleView.setText(title);
    }

    /**
     * @param type REQUEST_TYPE_GET or REQUEST_TYPE_POST
     */
    public void setRequestType(int type) {
        mRequestType = type;
    }

    /**
     * @param postData the form body POSTed for REQUEST_TYPE_POST, for example "a=1&b=2"
     */
    public void setPostData(String postData) {
        mPostData = postData;
    }

    @Override
    public void cancel() {
        // Set before super.cancel, which dismisses the dialog; onStop then sees the flag.
        mCancelled = true;
        super.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset so a cancel during an earlier showing does not mark this one.
        mCancelled = false;
        // Sized on every open from the current display metrics.
        applyProportion();
        // The page is loaded on every open, so a reopened dialog starts the page over.
        reloadWebView();
        sendEvent(getOpenedEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop sends exactly one event: the cancel event after Back, the dismiss button or a
        // failed authorization, and the closed event otherwise.
        sendEvent(mCancelled ? getCancelEvent() : getClosedEvent());
        mCancelled = false;
    }

    private void sendEvent(int event) {
        // Without a handler, only the dispatcher hears the event.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(event);
        }
        TaskEventDispatcher dispatcher = DependencyInjector.get(TaskEventDispatcher.class);
        if (dispatcher != null) {
            // mClassType stays 0 unless a subclass sets it.
            dispatcher.dispatchEvent(mClassType, event, this, null);
        }
    }
}
