/*
 * Hosts web content in a WebView and connects it to login, purchase-order and sound features.
 * onCreate builds the views, sets cookies, wires the client, the chrome client, the command
 * listener and the connectivity listener, then calls checkAuthAndLoad. checkAuthAndLoad shows
 * login or authorization, or loads the start page or a URL from the launch intent.
 * SoundCommandListener handles page commands: BGM and SE commands go to two looper threads started
 * in onCreate, while logout, upgrade and deposit commands drive the auth service and the order
 * checker. Lifecycle callbacks fade background music out and back in on the BGM thread, and can
 * pause the web view while stopped.
 */
package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

import net.talveren.asdk.R;
import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.api.ui.PostQueueHelper;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.deposit.UncommittedOrderChecker;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.core.storage.CookieHelper;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.webviewapp.AudioPlayer;
import net.talveren.asdk.core.webviewapp.PostGenerator;
import net.talveren.asdk.core.webviewapp.ViewUtils;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
import net.talveren.asdk.core.webviewapp.WebViewAppUtils;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PageEventListener so the WebViewAppClient installed in setupWebView can report page
 * start, finish, error and auth results here. topCustomBar and bottomCustomBar are static, so
 * every instance sees the bars created by the most recent onCreate.
 */
public class WebViewAppActivity extends Activity implements View.OnCreateContextMenuListener, WebViewAppClient.PageEventListener {
    private static final String logTag = "WebViewAppActivity";
    /**
     * A random request code in [5, Integer.MAX_VALUE), chosen once when the class is loaded.
     * onActivityResult matches it to recognize the login screen's result, which keeps it apart
     * from request code 1.
     */
    private static final int loginRequestCode = (int) (Math.random() * (Integer.MAX_VALUE - 5) + 5);
    private final String appVersionCode = "4";
    /**
     * handleIntentUrl only reads a target URL from deep links that start with one of these two
     * schemes, both built from the configured applicationId.
     */
    private final String appUrlScheme = "greeapp" + ConfigStore.get("applicationId") + "://start";
    private final String openAppUrlScheme = "greeappopen" + ConfigStore.get("applicationId") + "://start";

    /**
     * bgmPlayer and inBackground are used from runnables posted to backgroundHandler. The SE slots
     * are used from runnables posted to seHandler.
     */
    private AudioPlayer bgmPlayer = null;
    private AudioPlayer[] sePlayers = null;
    private int seChannelCount;
    private boolean inBackground = false;
    /**
     * Created in onCreate on the main thread. The JavaScript bridge and the upgrade listeners post
     * to it to get back onto the UI thread.
     */
    Handler uiHandler = null;
    protected WebViewAppWebView webView = null;
    protected static WebViewAppCustomBarBase topCustomBar = null;
    protected static WebViewAppCustomBarBase bottomCustomBar = null;
    protected TextView headerTextView = null;
    protected TextView titleTextView = null;
    /**
     * backgroundHandler and seHandler are assigned on their own looper threads, which onCreate
     * starts. They can still be null right after onCreate returns, which is why onPause and
     * onResume check them.
     */
    private Handler backgroundHandler;
    private Handler seHandler;
    /**
     * When true, onStop pauses the web view (only while authorized) and onStart resumes it.
     */
    private boolean stopJsTimerInBackground = Boolean.parseBoolean(ConfigStore.get("enableStopJSTimerInBackground", "false"));
    /**
     * Set in onCreate: it defaults to true when firstPageURL is configured, and enableSamplePost
     * overrides that default.
     */
    private boolean samplePostEnabled = false;
    /**
     * True while the order screen launched by onShowDepositProductDialog is up. The next gain of
     * window focus runs the delayed callback and clears this flag.
     */
    private boolean depositDialogShowing = false;
    private SoundCommandListener commandListener = null;
    private ConnectivityChecker.ConnectivityListener connectivityListener = null;

    private String rewriteUrl(String url){
        return WebViewAppUtils.normalizeUrl(url);
    }

    /**
     * Upper-cases the configured loginType before valueOf, so case does not matter; an unknown
     * name makes valueOf throw IllegalArgumentException. TYPE1 goes straight to authorization. Any
     * other type opens the login activity, whose result onActivityResult handles.
     */
    private void showLoginScreen() {
        WebViewAppLoginActivity.LoginType loginType = WebViewAppLoginActivity.LoginType.valueOf(ConfigStore.get("loginType",
                WebViewAppLoginActivity.LoginType.DEFAULT.name()).toUpperCase(Locale.US));

        switch (loginType) {
            case TYPE1:
                startAuthorization();
                break;
            default:
                Intent intent = new Intent(this, WebViewAppLoginActivity.class);
                startActivityForResult(intent, loginRequestCode);
                // Stays hidden while the login activity is up; onActivityResult makes it visible
                // again only on RESULT_OK.
                this.setVisible(false);
                break;

        }
    }

    /**
     * Returns true only when all of these hold: the intent's data URI starts with one of the app
     * schemes; its greeArgs extra parses as JSON with a non-empty "url" or ".url" that isHttpUrl
     * accepts; and isAllowedUri accepts it. That URL then replaces the current page. A missing
     * extra, bad JSON or a missing key yields false, and the caller falls back to its normal page.
     */
    private boolean handleIntentUrl(Intent intent) {

        if (intent != null) {
            Uri uri = intent.getData();

            if (uri == null) {
                return false;
            }

            String intentUrl = uri.toString();
            if (intentUrl.startsWith(this.appUrlScheme) || intentUrl.startsWith(this.openAppUrlScheme)) {
                String grxArgs = intent.getStringExtra("greeArgs");
                if (grxArgs != null) {
                    JSONObject grxObject = null;
                    String appsUrl = null;

                    try {
                        grxObject = new JSONObject(grxArgs);
                    } catch (JSONException e) {}

                    // A malformed greeArgs leaves grxObject null here, so appsUrl stays null and
                    // the method returns false.
                    if (grxObject != null) {
                        try {
                            if (grxObject.has(".url") &&
                                    !TextUtils.isEmpty(grxObject.getString(".url"))) {
                                appsUrl = grxObject.getString(".url");
                            }
                            // Checked after ".url", so "url" wins when both keys are present and
                            // non-empty.
                            if (grxObject.has("url") &&
                                    !TextUtils.isEmpty(grxObject.getString("url"))) {
                                appsUrl = grxObject.getString("url");
                            }
                        } catch (JSONException e) {}
                    }
                    if (appsUrl != null && WebViewAppUtils.isHttpUrl(appsUrl)) {
                        Uri appsUri = Uri.parse(appsUrl);
                        if (appsUri != null && this.isAllowedUri(appsUri)) {
                            webView.stopLoading();
                            webView.loadUrl(rewriteUrl(appsUri.toString()));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Authorized loads the start page and denied re-runs checkAuthAndLoad. Cancel and error both
     * close the activity.
     */
    private void startAuthorization() {
        Authorization.authorize(this, new Authorization.AuthorizationListener() {
                    @Override
                    public void onAuthorized() {
                        loadStartPage();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onDenied() {
                        checkAuthAndLoad();
                    }

                    @Override
                    public void onError() {
                        finish();
                    }
                },
                new Authorization.DoneCallback() {
                    @Override
                    public void onDone() {
                    }
                }
        );
    }

    /**
     * The shared re-entry point, used by onCreate, connectivity changes, logout, upgrade denial
     * and authorization denial. Not authorized and no stored access token opens the login screen.
     * A token without authorization runs the authorization flow. Authorized loads the start page
     * directly.
     */
    void checkAuthAndLoad(){
        if(!Authorization.isAuthorized()){
            String at = Authorization.getAccessToken();
            if (TextUtils.isEmpty(at) || at.length() <= 0) {
                showLoginScreen();
            } else {
                startAuthorization();
            }
        } else {
            loadStartPage();
        }
    };

    /**
     * Loads the page with a POST built by PostGenerator instead of the plain base URL. init and
     * initOAuth run before the URL and body are read.
     */
    private void postSampleRequest() {
        PostGenerator request = new PostGenerator();
        request.init(this);

        request.initOAuth();

        this.webView.postUrl(request.getPostUrl(), request.getPostData());
    }

    /**
     * Sets cookies first so the first request carries them. A URL from the launch intent takes
     * precedence; otherwise the sample POST or the base URL is loaded.
     */
    private void loadStartPage() {
        setCookies();

        if (!handleIntentUrl(getIntent())) {
            if (this.samplePostEnabled) {
                postSampleRequest();
            }
            else {
                webView.loadUrl(getStartUrl());
            }
        }
        // When started from a notification, the stored intent is replaced by the plain launcher
        // intent. Later calls to loadStartPage then see neither the notification flag nor its
        // deep-link data. The uncommitted-order check is skipped in this case.
        if (getIntent().hasExtra("gree:started_from_notification") && getIntent().getBooleanExtra("gree:started_from_notification", false)) {
            Intent launchApp = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setIntent(launchApp);
        } else {
            // Check for uncommitted orders shortly afterwards on a separate thread
            Handler handler = new Handler();
            // After 500 ms, a worker thread checks for uncommitted orders unless the activity is
            // finishing. This Handler is bound to the looper of whichever thread called
            // loadStartPage.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (WebViewAppActivity.this.isFinishing()) {
                                return;
                            }

                            UncommittedOrderChecker.checkUncommittedOrder(webView.getContext(), null);

                        }
                    }).start();
                }
            }, 500);

        }
    }


    private String getStartUrl() {
        return WebViewAppUtils.getBaseUrl();
    }

    /**
     * commandListener is created before the window listener that calls it. The client comes from
     * createWebViewClient and is cast to WebViewAppClient, so an override that returns another
     * WebViewClient makes this cast throw.
     */
    private void setupWebView() {
        webView.setUp();
        final WebViewAppClient client = (WebViewAppClient)createWebViewClient();
        commandListener = new SoundCommandListener();
        // WebViewAppWebViewのタッチイベント時にWebViewAppClientに渡してモーダレスアラートを表示可能に。
        webView.setListener(new WebViewAppWebView.WindowEventListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // A touch-down turns on modeless alerts in the client; nothing in this class turns
                // them off again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    client.setModelessAlertEnabled(true);
                }
            }

            @Override
            public void onFocusChange(boolean hasWindowFocus) {
                if (hasWindowFocus) {
                    webView.clearFocus();
                    webView.requestFocus();
                }
                // Returning from the order screen restores window focus. The stored deposit
                // callback is sent once at that moment, and the flag is cleared so later focus
                // changes do nothing.
                if (depositDialogShowing && hasWindowFocus) {
                    commandListener.executeDelayedCallback();
                    depositDialogShowing = false;
                }
            }
        });

        webView.setWebViewClient(client);

        webView.setWebChromeClient(createChromeClient());

        webView.addNewListener(commandListener);

        // Removed again when the screen is destroyed.
        connectivityListener = new ConnectivityChecker.ConnectivityListener() {

            // onAvailable always clears history and the post queue, then re-runs the auth check.
            // The lost, switched and restored events do the same only when the user is no longer
            // authorized.
            @Override
            public void onAvailable() {
                webView.clearHistory();
                PostQueueHelper.clear();
                checkAuthAndLoad();
            }

            @Override
            public void onLost() {
                if(!Authorization.isAuthorized()){
                    webView.clearHistory();
                    PostQueueHelper.clear();
                    checkAuthAndLoad();
                }
            }

            @Override
            public void onSwitched() {
                if(!Authorization.isAuthorized()){
                    webView.clearHistory();
                    PostQueueHelper.clear();
                    checkAuthAndLoad();
                }
            }

            public void onRestored() {
                if(!Authorization.isAuthorized()){
                    webView.clearHistory();
                    PostQueueHelper.clear();
                    checkAuthAndLoad();
                }
            }

        };
        // onDestroy removes this listener again, so the checker stops calling into a destroyed
        // activity.
        ConnectivityChecker.addListener(connectivityListener);
        client.setListener(this);
        webView.setScrollContainer(false);
    }

    /**
     * Sets three cookies on the root URL and on three platform domains: webviewiframe=off,
     * mdVersion (the app name) and mdName (the SDK name). It then calls CookieHelper.sync. Called
     * in onCreate, before each start-page load and before an authorized rewrite URL is loaded.
     */
    private void setCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setCookie(ApiEndpoints.getRootUrl(), "webviewiframe=off;");
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree.jp"), "webviewiframe=off;");
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-apps.net"), "webviewiframe=off;");
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-pf.net"), "webviewiframe=off;");

        String appVersionCookieBase = "mdVersion=" + WebViewAppUtils.getAppName(this) + ";";
        cookieManager.setCookie(ApiEndpoints.getRootUrl(),  appVersionCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree.jp"), appVersionCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-apps.net"), appVersionCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-pf.net"), appVersionCookieBase);

        String mdNameCookieBase = "mdName=" + WebViewAppUtils.getSdkName() + ";";
        cookieManager.setCookie(ApiEndpoints.getRootUrl(),  mdNameCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree.jp"),  mdNameCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-apps.net"),  mdNameCookieBase);
        cookieManager.setCookie(ApiEndpoints.getDomainUrl("gree-pf.net"),  mdNameCookieBase);

        CookieHelper.sync();
    }

    /**
     * An auth failure reported by the client closes the screen.
     */
    @Override
    public final void onAuthError() {
        this.finish();
    }

    /**
     * An auth cancel starts the connectivity checker's restart intent and then closes this screen.
     */
    @Override
    public final void onAuthCancel() {
        this.startActivity(ConnectivityChecker.getRestartIntent(getApplicationContext()));
        this.finish();
    }

    /**
     * Subclasses override this to size the header text view. The default 0 gives that view a
     * height of 0.
     */
    public int getHeaderHeightDp() {
        return 0;
    }

    /**
     * Forwards errors only to bars that exist and report themselves active; page start and page
     * finish follow the same rule.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        if (topCustomBar != null && topCustomBar.isActive()) {
            topCustomBar.onReceivedError(errorCode, description, failingUrl);
        }
        if (bottomCustomBar != null && bottomCustomBar.isActive()) {
            bottomCustomBar.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (topCustomBar != null && topCustomBar.isActive()) {
            topCustomBar.onPageFinished(url);
        }
        if (bottomCustomBar != null && bottomCustomBar.isActive()) {
            bottomCustomBar.onPageFinished(url);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The URL is always written to the title view, but onCreate shows that view only outside
        // production.
        titleTextView.setText(url);
        if (topCustomBar != null && topCustomBar.isActive()) {
            topCustomBar.onPageStarted(url);
        }
        if (bottomCustomBar != null && bottomCustomBar.isActive()) {
            bottomCustomBar.onPageStarted(url);
        }
    }

    /**
     * A hook for subclasses; by default every deep-link URL that passes the http check is
     * accepted.
     */
    protected boolean isAllowedUri(Uri uri){
        return true;
    }

    /**
     * The default null leaves the top bar area empty; onCreate attaches whatever a subclass
     * returns to the web view and the layout.
     */
    protected WebViewAppCustomBarBase createTopBar() {
        return null;
    }

    public WebViewAppCustomBarBase createBottomBar() {
        return null;
    }

    /**
     * Subclasses may override this, but setupWebView casts the result to WebViewAppClient.
     */
    protected WebViewClient createWebViewClient(){
        WebViewAppClient client = new WebViewAppClient(getApplicationContext(), null);
        return client;
    }

    /**
     * Has no effect before onCreate has found the title view.
     */
    protected final void setTitleVisibility(int visibility){
        if (this.titleTextView != null) {
            this.titleTextView.setVisibility(visibility);
        }
    }

    protected WebChromeClient createChromeClient() {
        return new WebViewAppChromeClient(this, null);
    }

    /**
     * A subclass layout must still contain the webview and title_text ids. When bars are used it
     * must also contain the bar layouts, and header_text for the bottom bar; onCreate looks up all
     * of these.
     */
    protected int getLayoutId() {
        return R.layout.webview_app_activity;
    }

    /**
     * A non-empty rewrite URL is loaded directly after the cookies are refreshed. Otherwise the
     * normal start-page logic runs, including the intent URL check.
     */
    @Override
    public void onAuthorized(final String rewriteUrl) {
        if (!TextUtils.isEmpty(rewriteUrl)) {
            setCookies();
            webView.loadUrl(rewriteUrl);
        } else {
            loadStartPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns a CloseMessage; its URL, if any, is normalized and loaded. Other
        // results are ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                CloseMessage cm = null;
                if(data != null){
                    cm = (CloseMessage) data
                            .getSerializableExtra("CloseMessage");
                }
                if(cm != null){
                    String _url = CloseMessage.getUrl(cm.getMessage());
                    if (!TextUtils.isEmpty(_url)) {
                        webView.loadUrl(WebViewAppUtils.normalizeUrl(_url));
                    }
                }
            }
        } else if (requestCode == loginRequestCode) {
            // Login result: success shows this screen again and loads the start page; any other
            // result closes the activity.
            if (resultCode == RESULT_OK) {
                setVisible(true);
                loadStartPage();
            } else {
                finish();
            }
        }
    }

    /**
     * The web view must be found before the bars and setupWebView use it, and setupWebView must
     * run before checkAuthAndLoad loads a page. uiHandler is assigned only later in this method,
     * so the bridge depends on no page calling it before onCreate finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiStrings.put("isLaunchFromEntry", "true");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        webView = (WebViewAppWebView) findViewById(R.id.webview);
        // Exposes onReloadPopupLocal to page JavaScript. Bridge calls arrive off the UI thread, so
        // the work is posted to uiHandler: it goes back in history when possible, otherwise it
        // reloads the start page.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onReloadPopupLocal() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(webView.canGoBack()){
                            webView.goBack();
                        }else{
                            loadStartPage();
                        }
                    }
                });
            }
        } , "GreePlatformSDK");
        topCustomBar = createTopBar();
        if (topCustomBar != null) {
            topCustomBar.setWebView(webView);
            LinearLayout boundbar = (LinearLayout)findViewById(R.id.top_bar_layout);
            boundbar.addView(topCustomBar);
        }
        bottomCustomBar = createBottomBar();
        if (bottomCustomBar != null) {
            bottomCustomBar.setWebView(webView);
            LinearLayout boundbar = (LinearLayout)findViewById(R.id.bottom_bar_layout);
            boundbar.addView(bottomCustomBar);
            headerTextView = (TextView) findViewById(R.id.header_text);
            // The header height in pixels is the dp value times the display scale; for example, 50
            // dp at scale 2.0 gives 100. The header text view is only set up when a bottom bar
            // exists.
            int height = (int) (getHeaderHeightDp() * ViewUtils
                    .getDisplayScale(this));
            headerTextView.setHeight(height);
        }
        titleTextView = (TextView)findViewById(R.id.title_text);
        this.uiHandler = new Handler();

        setCookies();
        this.samplePostEnabled = !ConfigStore.get("firstPageURL", "").equals("");
        // An explicit enableSamplePost wins over the firstPageURL default. Boolean.valueOf is true
        // only for "true" in any case, so any other value turns the sample POST off.
        this.samplePostEnabled = Boolean.valueOf(ConfigStore.get("enableSamplePost", Boolean.toString(this.samplePostEnabled)));
        setupWebView();

        // Outside production the title view shows the URL of each page that starts loading.
        if (!ApiEndpoints.isProduction()) {
            titleTextView.setVisibility(View.VISIBLE);
        }

        registerForContextMenu(webView);

        checkAuthAndLoad();

        // Each thread prepares a looper, publishes its Handler and then loops until onDestroy
        // quits it. The field is written from that thread, so it can still be null on the main
        // thread for a short time.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                backgroundHandler = new Handler();

                Looper.loop();
            }
        });
        backgroundThread.start();

        Thread seThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                seHandler = new Handler();

                Looper.loop();
            }
        });
        seThread.start();

        // soundEffectsMaxNumber (default 4) fixes the number of SE slots. A non-numeric value
        // makes parseInt throw here. With 0, every SE play reports exceeded SE channels.
        this.seChannelCount = Integer.parseInt(ConfigStore.get("soundEffectsMaxNumber", "4"));
        this.sePlayers = new AudioPlayer[this.seChannelCount];

        // Unlocking the screen resumes BGM that was paused while the keyguard was up; onDestroy
        // unregisters this receiver.
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // On Android 13 and later, asks for the notification permission if it has not been granted
        // yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userPresentReceiver);
        ConnectivityChecker.removeListener(connectivityListener);
        // The sound threads end with the screen.
        if (backgroundHandler != null) {
            // quitSafely lets each sound thread finish the messages already due and then exit, so
            // runnables posted after this do not run.
            backgroundHandler.getLooper().quitSafely();
        }
        if (seHandler != null) {
            seHandler.getLooper().quitSafely();
        }

        if (topCustomBar != null) {
            LinearLayout boundbar = (LinearLayout) findViewById(R.id.top_bar_layout);
            boundbar.removeView(topCustomBar);
        }
        if (bottomCustomBar != null) {
            LinearLayout boundbar = (LinearLayout) findViewById(R.id.bottom_bar_layout);
            boundbar.removeView(bottomCustomBar);
        }
    }

    /**
     * Back moves through the web view history while there is any. Only at the start of the history
     * does the default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A deep link that arrives while the activity is already running loads its URL in place.
     * getIntent is not updated, so loadStartPage still sees the original launch intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentUrl(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is created on a background thread and may not exist yet
        if (this.backgroundHandler == null) {
            return;
        }
        // On the BGM thread: marks the activity as in background, sets the fade target to the
        // current volume, fades out over duration 1 and pauses. While inBackground is true, a
        // newly started BGM is paused at once in onCommand.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                inBackground = true;
                if (bgmPlayer != null) {
                    bgmPlayer.setMaxVolumes(bgmPlayer.getLeftVolume(), bgmPlayer.getRightVolume());
                    bgmPlayer.setFadeOutDuration(1);
                    bgmPlayer.fadeOut();
                    bgmPlayer.pause();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created on a background thread and may not exist yet
        if (this.backgroundHandler != null) {
            // The mirror of onPause: clears the background flag, starts from silence, resumes and
            // fades in over duration 1.
            this.backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    inBackground = false;
                    if (bgmPlayer != null) {
                        bgmPlayer.setVolumes(0, 0);
                        bgmPlayer.setFadeInDuration(1);
                        bgmPlayer.resume();
                        bgmPlayer.fadeIn();
                    }
                }
            });
        }

    }

    /**
     * ACTION_USER_PRESENT is sent when the user unlocks the device. BGM resumes only when the
     * activity is not in background; music started while the screen was locked was paused in
     * onCommand.
     */
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bgmPlayer != null && inBackground == false) {
                            bgmPlayer.setVolumes(0, 0);
                            bgmPlayer.setFadeInDuration(1);
                            bgmPlayer.resume();
                            bgmPlayer.fadeIn();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Acts only when the config flag is set. It pairs with onStop, which pauses only when
        // authorized.
        if (this.stopJsTimerInBackground) {
            this.webView.resumeWebView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.stopJsTimerInBackground && Authorization.isAuthorized()) {
            this.webView.pauseWebView();
        }
    }

    /**
     * Handles commands that page JavaScript sends through the web view. Sound work runs on the two
     * sound threads. pendingParams and pendingCommand hold the latest deposit dialog request until
     * window focus returns.
     */
    public class SoundCommandListener extends CommandInterface.OnCommandListenerAdapter {
        final WebViewAppActivity activity = WebViewAppActivity.this;
        private JSONObject pendingParams = null;
        private CommandInterface pendingCommand = null;

        /**
         * Returns -1 when the caller should stop and 0 when a new player is ready for
         * setBgmVolumeAndPlay. A player whose underlying player has gone is dropped first. If the
         * name matches the current source, or is "volume" in any case, only the volume changes and
         * no callback is sent. Otherwise the old track fades out when a duration is given, stops,
         * and a new player is created.
         */
        private int playBgm(final JSONObject params, final CommandInterface ci) {
            if (bgmPlayer != null && bgmPlayer.getPlayer() == null){
                bgmPlayer = null;
            }

            if (bgmPlayer != null) {

                String currentName = "";

                if (params.has("name")) {
                    try {
                        currentName = params.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();

                        return -1;
                    }
                }

                if (currentName.equals(bgmPlayer.getSource()) || currentName.toLowerCase().equals("volume")){
                    if (params.has("volume")) {
                        // Starts at -1, so a missing or unparsable volume fails the 0..1 check and
                        // the volume stays as it is. For example, "0.5" sets both channels to 0.5,
                        // while "1.5" is ignored.
                        float currentVolume = -1;
                        try {
                            currentVolume = Float.parseFloat(params.getString("volume"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (0 <= currentVolume && currentVolume <= 1) {
                            bgmPlayer.setVolumes(currentVolume, currentVolume);
                        }
                    }
                    return -1;
                }

                if (params.has("duration")) {
                    try {
                        bgmPlayer.setFadeOutDuration(Float.parseFloat(params.getString("duration")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bgmPlayer.fadeOut();
                }
                bgmPlayer.stop();
                bgmPlayer = null;
            }

            bgmPlayer = this.createBgmPlayer(params, ci);

            if (bgmPlayer == null) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Returns "" when the key is absent, so callers can compare with equals without null
         * checks.
         */
        private String getStringParam(final JSONObject params, final String key) {
            String result = "";

            if (params.has(key)) {
                try {
                    result = params.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Does nothing when no BGM is loaded, and never sends a callback. When a duration is given
         * the track fades out first; then the player stops and the field is cleared.
         */
        private void stopBgm(final JSONObject params) {
            if (bgmPlayer == null) {
                return;
            }

            if (params.has("duration")) {
                try {
                    bgmPlayer.setFadeOutDuration(Float.parseFloat(params.getString("duration")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bgmPlayer.fadeOut();
            }
            bgmPlayer.stop();
            bgmPlayer = null;
        }

        /**
         * Returns silently when params has no callback name. Builds {"result": r, "param":
         * {"data": {...}}}, where data holds errorMessage only when r is not "success". For
         * example, fail with "file not found" gives
         * {"result":"fail","param":{"data":{"errorMessage":"file not found"}}}.
         */
        private void sendCallback(final JSONObject params, final CommandInterface ci, String result, String errorMessage) {
            String callbackUrl = "";

            if (params.has("callback")) {
                try {
                    callbackUrl = params.getString("callback");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (callbackUrl.equals("")) {
                return;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
                JSONObject paramsJson = new JSONObject();

                if (!result.equals("success")) {
                    paramsJson.put("errorMessage", errorMessage);
                }
                JSONObject dataJson = new JSONObject();
                dataJson.put("data", paramsJson);
                json.put("param", dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ci.executeCallback(callbackUrl, json);
        }

        /**
         * Used for both BGM and SE. Names must match [0-9a-zA-Z_-]+, which rejects empty names and
         * path characters; a missing name becomes "" and fails with invalid file name pattern. The
         * method looks for a file under assetsSoundsPath with the configured extension (default
         * .m4a), then for a raw resource. If neither exists it sends file not found and returns
         * null.
         */
        private AudioPlayer createBgmPlayer(final JSONObject params, final CommandInterface ci) {
            AudioPlayer newPlayer = null;

            String bgmName = "";

            if (params.has("name")) {
                try {
                    bgmName = params.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();

                    return null;
                }
            }

            if (!bgmName.matches("[0-9a-zA-Z_-]+")) {
                this.sendCallback(params, ci, "fail", "invalid file name pattern");
                return null;
            }

            // 1. search assets directry
            String assetsSoundsPath = ConfigStore.get("assetsSoundsPath", "");
            if (!assetsSoundsPath.equals("")) {
                String soundFileExtension = ConfigStore.get("soundFileExtension", ".m4a");
                // Plain concatenation, so assetsSoundsPath must end with a separator; for example
                // "sounds/" + "jump" + ".m4a".
                String fileName = assetsSoundsPath + bgmName + soundFileExtension;

                File file = new File(fileName);
                if (file.exists()) {
                    newPlayer = new AudioPlayer(getApplicationContext(), assetsSoundsPath, bgmName, soundFileExtension);
                }
            }

            // 2. search raw directry
            if (newPlayer == null) {
                int resId = getResources().getIdentifier(bgmName, "raw", getApplicationContext().getPackageName());

                if (resId == 0) {
                    // 3. sendCallback (Error)
                    this.sendCallback(params, ci, "fail", "file not found");
                    return null;
                } else {
                    newPlayer = new AudioPlayer(getApplicationContext(), resId, bgmName);
                }
            }

            return newPlayer;
        }

        /**
         * Validates volume (0 to 1, default 1), loop (-1 or more, default -1) and duration (0 or
         * more, default 0). An out-of-range value sends invalid parameter and drops the new player
         * before it starts. A duration above 0 starts silent and fades in to the volume; 0 starts
         * at the volume directly. Success is reported only after start.
         */
        private void setBgmVolumeAndPlay(final JSONObject params, final CommandInterface ci) {
            float currentVolume = 1;

            if (params.has("volume")) {
                try {
                    // An unparsable value keeps the default of 1, so "loud" plays at full volume
                    // instead of failing. An unparsable loop value likewise keeps -1.
                    currentVolume = Float.parseFloat(params.getString("volume"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentVolume > 1 || currentVolume < 0) {
                    this.sendCallback(params, ci, "fail", "invalid parameter");
                    bgmPlayer = null;

                    return;
                }
            }

            float currentDuration = 0;
            int currentLoop = -1;

            if (params.has("loop")) {
                try {
                    currentLoop = Integer.parseInt(params.getString("loop"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentLoop < -1) {
                    this.sendCallback(params, ci, "fail", "invalid parameter");
                    bgmPlayer = null;
                    return;
                }

            }
            bgmPlayer.setLoopCount(currentLoop);
            boolean useFade = false;

            if (params.has("duration")) {
                try {
                    currentDuration = Float.parseFloat(params.getString("duration"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentDuration < 0) {
                    this.sendCallback(params, ci, "fail", "invalid parameter");
                    bgmPlayer = null;

                    return;
                }
                if (currentDuration != 0) {
                    useFade = true;
                }
            }
            bgmPlayer.setFadeInDuration(currentDuration);
            if (useFade == true) {
                bgmPlayer.setVolumes(0, 0);
                bgmPlayer.start();
                bgmPlayer.setMaxVolumes(currentVolume, currentVolume);
                bgmPlayer.fadeIn();
            } else {
                bgmPlayer.setVolumes(currentVolume, currentVolume);
                bgmPlayer.start();
            }
            this.sendCallback(params, ci, "success", "");
        }

        /**
         * Takes the first free slot, reclaiming slots whose player has been released. For example,
         * with 4 slots where slot 1 has finished, slot 1 is reused. With all seChannelCount slots
         * busy it reports exceeded SE channels. The effect plays once at the requested volume,
         * which is not range-checked, and success is reported after start.
         */
        private void playSe(final JSONObject params, final CommandInterface ci) {
            int i = 0;
            boolean isPlayNow = false;

            for (i = 0; i < seChannelCount; i++) {
                if (sePlayers[i] != null && sePlayers[i].getPlayer() == null) {
                    sePlayers[i] = null;
                }

                if (sePlayers[i] == null) {
                    isPlayNow = true;
                    break;
                }
            }
            String result = "fail";
            String message = "exceeded SE channels";

            if (isPlayNow == false) {
                this.sendCallback(params, ci, result, message);
                return;
            }

            // i still holds the free slot where the loop broke off.
            sePlayers[i] = this.createBgmPlayer(params, ci);

            if (sePlayers[i] == null) {
                return;
            }

            if (params.has("volume")) {
                try {
                    sePlayers[i].setVolumes(Float.parseFloat(params.getString("volume")), Float.parseFloat(params.getString("volume")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sePlayers[i].setLoopCount(1);
            sePlayers[i].start();

            result = "success";
            message = "";

            this.sendCallback(params, ci, result, message);
        }

        /**
         * Stops and clears every slot whatever the params say; no callback is sent.
         */
        private void stopSe(final JSONObject params, final CommandInterface ci) {
            int i = 0;

            for (i = 0; i < seChannelCount; i++) {
                if (sePlayers[i] != null) {
                    sePlayers[i].stop();
                    sePlayers[i] = null;
                }
            }
        }

        /**
         * Only control_sound is handled here; other commands go to the adapter. type chooses the
         * thread: BGM runs on backgroundHandler and SE on seHandler. Any other type fails at once
         * on the calling thread.
         */
        @Override
        public void onCommand(CommandInterface ci, String command, JSONObject params) {

            if (command.equals("control_sound")) {
                final String type = this.getStringParam(params, "type");

                Handler soundHandler;
                Runnable runnable;

                if (type.equals("BGM")) {
                    soundHandler = backgroundHandler;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            final String action = getStringParam(params, "action");

                            if (action.equals("play")) {

                                if(-1 == playBgm(params, ci)){
                                    return;
                                }

                                setBgmVolumeAndPlay(params, ci);

                                boolean isLock = ViewUtils.isKeyguardLocked(WebViewAppActivity.this);
                                Logger.debug(logTag, "isActivityBackground : " + inBackground + ", isLocked : " + isLock);
                                // A BGM started while the activity is in background or the screen
                                // is locked is paused right away; onResume or the unlock receiver
                                // resumes it.
                                if ((inBackground || isLock) && bgmPlayer != null) {
                                    bgmPlayer.pause();
                                }
                            } else if (action.equals("stop")) {
                                stopBgm(params);

                            } else {
                                sendCallback(params, ci, "fail", "invalid parameter");
                                return;
                            }
                        }
                    };
                } else if (type.equals("SE")) {
                    soundHandler = seHandler;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            final String action = getStringParam(params, "action");

                            if (action.equals("play")) {
                                playSe(params, ci);
                            } else if (action.equals("stop")) {
                                stopSe(params, ci);
                            } else {
                                sendCallback(params, ci, "fail", "invalid parameter");
                                return;
                            }
                        }
                    };
                } else {
                    sendCallback(params, ci, "fail", "invalid parameter");
                    return;
                }

                soundHandler.post(runnable);
            } else {
                super.onCommand(ci, command, params);
            }

        }

        /**
         * Without a callback name nothing is checked and the page gets no reply. The checker's
         * outcome is mapped to the page result: committed gives noreceipt, cancelled gives
         * completed, failed gives cancelled, unknown gives failure.
         */
        @Override
        public void onConfirmDepositOrderSending(CommandInterface ci, JSONObject params) {
            final String callbackUrl;

            try {
                callbackUrl = params.getString("callback");
            } catch (JSONException e) {
                Logger.error(logTag, e);
                return;
            }
            UncommittedOrderChecker.checkUncommittedOrder(webView.getContext(), new UncommittedOrderChecker.UncommittedOrderCallback() {

                @Override
                public void onCommitted() {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", "noreceipt");
                        ci.executeCallback(callbackUrl, result);
                    } catch (JSONException e) {
                        Logger.error(logTag, e);
                    }
                }

                @Override
                public void onCancelled() {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", "completed");
                        ci.executeCallback(callbackUrl, result);
                    } catch (JSONException e) {
                        Logger.error(logTag, e);
                    }
                }

                @Override
                public void onFailed() {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", "cancelled");
                        ci.executeCallback(callbackUrl, result);
                    } catch (JSONException e) {
                        Logger.error(logTag, e);
                    }
                }

                @Override
                public void onUnknown() {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", "failure");
                        ci.executeCallback(callbackUrl, result);
                    } catch (JSONException e) {
                        Logger.error(logTag, e);
                    }
                }

            });
        }

        /**
         * Runs the auth service's authorization setup. Every outcome of the authorization listener
         * clears history and re-runs checkAuthAndLoad. Flow completion does the same only when the
         * user ended up unauthorized.
         */
        @Override
        public void onLogout(final CommandInterface ci, final JSONObject params) {

            // Setup authentication flow
            DependencyInjector.get(AuthService.class).setupAuthorization(
                    WebViewAppActivity.this,
                    new Authorization.AuthorizeFlowListener() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSkip() {
                        }

                        @Override
                        public void onComplete() {
                            if(!Authorization.isAuthorized()){
                                webView.clearHistory();
                                checkAuthAndLoad();
                            }
                        }
                    }, new Authorization.AuthorizationListener() {

                        @Override
                        public void onAuthorized() {
                            webView.clearHistory();
                            checkAuthAndLoad();
                        }

                        @Override
                        public void onCancel() {
                            webView.clearHistory();
                            checkAuthAndLoad();
                        }

                        @Override
                        public void onDenied() {
                            webView.clearHistory();
                            checkAuthAndLoad();
                        }

                        @Override
                        public void onError() {
                            webView.clearHistory();
                            checkAuthAndLoad();
                        }
                    }
                    , null
            );
        }

        /**
         * The upgrade runs on the UI thread; its listener chain reports the result through
         * UpgradeRunnable.sendResult.
         */
        @Override
        public void onNeedUpgrade(final CommandInterface ci, final JSONObject params) {
            WebViewAppActivity.this.uiHandler.post(new UpgradeRunnable(this, params, ci));
        }

        /**
         * Params are always replaced by the latest request. While a dialog is already showing, a
         * second request neither relaunches it nor replaces the stored command. The callback is
         * sent when window focus returns, in setupWebView's listener.
         */
        @Override
        public void onShowDepositProductDialog(CommandInterface ci, JSONObject params) {
            this.pendingParams = params;
            if (depositDialogShowing) {
                return;
            }

            depositDialogShowing = true;
            this.pendingCommand = ci;
            UncommittedOrderChecker.launchUncommittedOrder(webView.getContext());
        }

        /**
         * Sends an empty object to the stored callback. A missing callback name, or null params,
         * leaves "" and the call still goes out with it. Nothing is cleared, so both fields keep
         * the last request.
         */
        public void executeDelayedCallback() {
            String callbackUrl = "";
            try {
                callbackUrl = this.pendingParams.getString("callback");
            } catch (Exception e) {}

            if (this.pendingCommand != null) {
                this.pendingCommand.executeCallback(callbackUrl, new JSONObject());
            }
            return;
        }
    }
}
