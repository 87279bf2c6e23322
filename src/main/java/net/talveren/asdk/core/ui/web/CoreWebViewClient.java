package net.talveren.asdk.core.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * The SDK's base web view client: shows the progress bar while a page loads and turns a page's
 * move to the authorize page into the SDK's own authorization.
 */
public class CoreWebViewClient extends WebViewClient {

    protected final Context context;
    private ProgressBar progressBar;

    /**
     * @param progressBar shown from the start of each load to its end or error; may be null
     */
    public CoreWebViewClient(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
    }

    /**
     * The bar shows at every load start, and onPageFinished or onReceivedError hides it again.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A page that sends the user to this application's authorize page
     * (ApiEndpoints.getAuthorizeUrl) asks for a login: the SDK's authorization runs with that URL
     * instead, started from the web view's own context (an activity can show the login screen),
     * and its outcome goes to listener.
     *
     * @return true when the URL was taken; the web view must not load it then
     */
    protected boolean autoLogin(WebView view, String url, Authorization.AuthorizationListener listener) {
        // This is a prefix match, so the authorize URL with any query or further path counts. A
        // null URL is never taken.
        if (url == null || !url.startsWith(ApiEndpoints.getAuthorizeUrl())) {
            return false;
        }
        // Loading stops first so the web view does not show the authorize page itself while the
        // SDK's login runs.
        view.stopLoading();
        DependencyInjector.get(AuthService.class).authorize(view.getContext(), url, listener, null);
        return true;
    }

    /**
     * @return the page to show after an autoLogin: the URL's "backto" parameter, else the page the
     *         web view shows now
     */
    protected String getBacktoUrl(WebView view, String url) {
        // url must not be null, because Uri.parse throws on null. An empty backto counts as
        // missing.
        String backto = Uri.parse(url).getQueryParameter("backto");
        if (!TextUtils.isEmpty(backto)) {
            return backto;
        }
        // This may be null when the web view has loaded no page yet.
        return view.getUrl();
    }
}
