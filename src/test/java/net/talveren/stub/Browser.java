package net.talveren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

/**
 * Does what a browser engine would, which Robolectric's WebView does not: loads a page from the
 * stand-in server with the cookies of the CookieManager, keeps the cookie it sets, and goes where
 * its redirects lead.
 */
public final class Browser {

    private Browser() {
    }

    /**
     * Loads the page the WebView was last asked to load, with the headers it was given, and hands
     * each redirect to the WebView's WebViewClient, following it while the client lets the WebView
     * go on.
     *
     * @return the status of the last page loaded
     */
    public static int follow(WebView view) throws IOException {
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        while (true) {
            HttpURLConnection page = load(url, headers);
            int status = page.getResponseCode();
            String location = page.getHeaderField("Location");
            // The loop stops on a status other than 3xx or a missing Location. It also stops when
            // the client takes the redirect itself, or when it is not http(s). The client is asked
            // before the scheme check, so app-scheme redirects still reach it.
            if (status / 100 != 3 || location == null
                    || web.getWebViewClient().shouldOverrideUrlLoading(view, location)
                    || !location.startsWith("http")) {
                return status;
            }
            url = location;
            // The extra headers go only with the first request, like the headers given to loadUrl.
            headers = null;
        }
    }

    /**
     * Loads a page in the device's browser.
     *
     * @return where the page sends the browser, or null when it does not redirect
     */
    public static String open(String url) throws IOException {
        return load(url, null).getHeaderField("Location");
    }

    /**
     * Robolectric's cookie jar keeps each cookie under the host it was set for and drops its
     * Domain. The SDK keeps the cookies of the platform's answers, which name the platform's
     * domain, under the web root (www. and the domain), so a page of another host of the domain
     * gets those too, as it would from the browser engine.
     */
    private static String cookiesOf(String url) {
        CookieManager jar = CookieManager.getInstance();
        String host = Uri.parse(url).getHost();
        String root = "https://www." + host.substring(host.indexOf('.') + 1);
        String own = jar.getCookie(url);
        String domain = host.startsWith("www.") ? null : jar.getCookie(root);
        // The two sets of cookies are joined with "; ", as one Cookie header.
        return own == null ? domain : domain == null ? own : own + "; " + domain;
    }

    private static HttpURLConnection load(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are left to follow, so each one passes through the client and carries the
        // cookies.
        connection.setInstanceFollowRedirects(false);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        String cookie = cookiesOf(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Calling getResponseCode sends the request, so the answer's headers can be read.
        connection.getResponseCode();
        String set = connection.getHeaderField("Set-Cookie");
        if (set != null) {
            CookieManager.getInstance().setCookie(url, set);
        }
        return connection;
    }
}
