package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.analytics.performance.AnalyticsEvents;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceRecorder;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

import org.json.JSONObject;

/**
 * The dashboard page: a pull-to-refresh web view carrying the command bridge, covered by a loading
 * spinner until the page reports it is ready. A pull reloads the page. Back pressed in the web view
 * goes to the NavigationCallback. Load and navigation events are recorded for the DASHBOARD
 * screen through the PerformanceRecorder.
 */
public class DashboardContentView extends FrameLayout {

    public interface NavigationCallback {
        public boolean canNavigateBack();

        public boolean navigateBack();
    }

    private PullToRefreshWebView refreshView;

    private CommandInterfaceWebView webView;

    private ProgressBar loadingView;

    private NavigationCallback navigationCallback;

    private PerformanceRecorder eventNotifier;

    private PerformanceData notifierKey;

    // The last URL asked for, loaded again by loadContent until it has been shown.
    private String pendingUrl;

    /**
     * True from loadUrl or onPageStarted until onPageFinished, onReceivedError or a pause before
     * the page is shown.
     */
    private boolean loading = false;

    /**
     * Set only by showContentView and cleared by loadUrl.
     */
    private boolean contentLoaded = false;

    public DashboardContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        eventNotifier = DependencyInjector.get(PerformanceRecorder.class);
        // All events of this view are recorded under this one key.
        notifierKey = eventNotifier.createData(AnalyticsEvents.ScreenType.DASHBOARD);

        refreshView = new PullToRefreshWebView(context);
        refreshView.setRefreshCallback(new PullToRefreshWebView.RefreshCallback() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        addView(refreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        webView = refreshView.getWebView();
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CoreWebViewClient(context, null) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading = true;
                eventNotifier.record(notifierKey, AnalyticsEvents.URL_LOAD_START);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading = false;
                refreshView.updateLastUpdated();
                eventNotifier.record(notifierKey, AnalyticsEvents.URL_LOAD_END);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Cleared so that loadContent may load the URL again.
                loading = false;
                eventNotifier.record(notifierKey, AnalyticsEvents.URL_LOAD_ERROR);
                // The web view's error page is shown; a pull reloads.
                hideLoadingView();
            }
        });
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up, but navigation runs only on up, so one
                // press navigates once. Otherwise the key goes on unhandled.
                if (keyCode != KeyEvent.KEYCODE_BACK || navigationCallback == null
                        || !navigationCallback.canNavigateBack()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    navigationCallback.navigateBack();
                }
                return true;
            }
        });

        loadingView = new ProgressBar(context);
        loadingView.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(),
                ResourceIds.getDrawableId("gree_spinner"), null));
        // Added after the refresh view, so the spinner draws above the page.
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public CommandInterface getCommandInterface() {
        return webView.getCommandInterface();
    }

    /**
     * Sets the URL that the command bridge makes view URLs from.
     */
    public void setBaseUrl(String baseUrl) {
        webView.getCommandInterface().setBaseUrl(baseUrl);
    }

    public CommandInterfaceWebView getWebView() {
        return webView;
    }

    public void setNavigationCallback(NavigationCallback callback) {
        navigationCallback = callback;
    }

    public PerformanceRecorder getEventNotifier() {
        return eventNotifier;
    }

    public PerformanceData getNotifierKey() {
        return notifierKey;
    }

    /**
     * Loads the URL with the loading spinner over the page until it reports it is ready.
     */
    public void loadUrl(String url) {
        // Kept for loadContent.
        pendingUrl = url;
        contentLoaded = false;
        // Set before onPageStarted, so a loadContent in between does not start the load twice.
        loading = true;
        loadingView.setVisibility(VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Opens a view of the dashboard pages, like loadView, with the loading spinner shown until the
     * page is ready.
     */
    public void openView(String view, JSONObject params) {
        loadingView.setVisibility(VISIBLE);
        // Unlike loadUrl, this leaves contentLoaded and pendingUrl as they were.
        loadView(view, params);
    }

    public void loadView(String view, JSONObject params) {
        getCommandInterface().loadView(view, params);
    }

    public void reload() {
        // No spinner is shown for a reload.
        webView.reload();
    }

    /**
     * Loads the last URL asked for again, unless it is loading now.
     */
    public void loadContent() {
        // Does nothing before the first loadUrl.
        if (!loading && pendingUrl != null) {
            loadUrl(pendingUrl);
        }
    }

    public boolean isContentLoaded() {
        return contentLoaded;
    }

    public void hideLoadingView() {
        loadingView.setVisibility(GONE);
    }

    public void showContentView() {
        contentLoaded = true;
        refreshView.setVisibility(VISIBLE);
    }

    /**
     * The posting screen returned and the page now sends the post: the progress overlay stays until
     * the page reports input_success or input_failure (hideProgress).
     */
    public void onInputFinished() {
        ProgressDialog.show(getContext());
    }

    public void hideProgress() {
        ProgressDialog.hide(getContext());
    }

    /**
     * A pause before the page is shown stops its load; loadContent starts it again.
     */
    public void pause() {
        webView.onPause();
        // Once the page is shown, a pause keeps it loaded.
        if (!contentLoaded) {
            webView.stopLoading();
            loading = false;
        }
    }

    public void resume() {
        webView.onResume();
    }

    public void destroy() {
        // The progress overlay is hidden first so it does not outlive the view. The web view is
        // detached before destroy.
        hideProgress();
        removeAllViews();
        webView.destroy();
    }
}
