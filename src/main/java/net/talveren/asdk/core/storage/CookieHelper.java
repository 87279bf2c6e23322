package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * One cookie jar for the SDK's requests and its web views: the WebView's CookieManager.
 */
public final class CookieHelper {

    private CookieHelper() {
    }

    private static String toUrl(String domain) {
        return domain.contains("://") ? domain : "https://" + domain;
    }

    /**
     * @return the Cookie header value for requests to host, or null when there is none
     */
    public static String getCookie(String host) {
        return CookieManager.getInstance().getCookie(toUrl(host));
    }

    /**
     * Keeps the cookies of a response's Set-Cookie headers, for the platform's web root unless
     * a cookie names its own domain.
     */
    public static void storeCookies(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared ignoring case. A null key, such as the status line's in
            // HttpURLConnection's map, never matches.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    // Each cookie is set against the web root URL, and a Domain attribute inside
                    // the cookie text is left to CookieManager.
                    CookieManager.getInstance().setCookie(ApiEndpoints.getRootUrl(), cookie);
                }
            }
        }
    }

    /**
     * Sets a cookie on the platform's web root.
     */
    public static void set(String name, String value) {
        // Name and value go in unescaped, so a ';' in the value would start cookie attributes.
        setCookie(ApiEndpoints.getRootUrl(), name + "=" + value);
    }

    /**
     * @param domain a host name or URL
     * @param cookie "name=value" with any attributes
     */
    public static void setCookie(String domain, String cookie) {
        CookieManager.getInstance().setCookie(toUrl(domain), cookie);
    }

    public static void sync() {
        // flush writes the cookies to storage, so they outlast the process.
        CookieManager.getInstance().flush();
    }

    public static void clear() {
        // With a null callback, removal finishes asynchronously and nothing reports when it is
        // done.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Sets the cookie jar up again, for example after clear(): whether cookies are accepted, and
     * the "sfx" cookie naming the server suffix of the development servers ("" for none), which
     * the platform's pages read to stay on the same servers.
     */
    public static void init(boolean accept, String devSuffix) {
        CookieManager.getInstance().setAcceptCookie(accept);
        set("sfx", devSuffix);
        // Syncing comes after the sfx cookie is set, so that cookie is persisted too.
        sync();
    }
}
