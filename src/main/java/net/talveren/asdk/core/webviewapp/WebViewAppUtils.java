/*
 * Static helpers shared by the web view code: the app version label and user-agent string, the
 * app's base URL from the endpoint prefix and application id, checks and normalising for plain or
 * percent-encoded http URLs, and holding the URL exclusion pattern that WebViewAppWebView.setUp
 * compiles.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import net.talveren.asdk.R;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;

public final class WebViewAppUtils {
    private static final String NAME = "WebViewApp";
    private static final String EXCLUDE_PATTERN_KEY = "webViewAppSdkExcludeUrlPattern";
    private static final String TAG = "WebViewAppUtils";
    
    /**
     * Replaced only when setUp finds a non-empty pattern; otherwise it keeps its earlier value,
     * null at first.
     */
    private static Pattern excludePattern = null;

    public static String getExcludePatternKey() {
        return EXCLUDE_PATTERN_KEY;
    }

    public static String getAppName(Context context) {
        Resources r = context.getResources();
        return r.getString(R.string.webview_app_version);
    }

    public static String getBaseUrl() {
        return ApiEndpoints.getAppUrlPrefix() + 
                ConfigStore.get("applicationId");
    }
    
    /**
     * The result is name/appVersion;sdkVersion (model; Android release). PostGenerator
     * percent-encodes it for its query and signature, and WebViewAppWebView sends it as is in a
     * header.
     */
    public static String getUserAgent(Context context) {
        return "GreeWebview/" + getAppName(context) +
                ";" + Core.getSdkVersion() +
                " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Also accepts URLs whose scheme and slashes are percent-encoded. The test is case-sensitive,
     * so an uppercase scheme is not matched.
     */
    public static boolean isHttpUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSdkName() {
        return NAME;
    }

    /**
     * First swaps the home placeholder for the app base URL, then decodes a percent-encoded http
     * URL once. URLDecoder also turns + into a space. Returns null only if the UTF-8 name is
     * rejected.
     */
    public static String normalizeUrl(String urlString) {
        String realUrl = urlString;
        try {
            if (urlString.equals("https://home.example")) {
                realUrl = getBaseUrl();
            }
            if (realUrl.startsWith("http%3A%2F%2F") ||
                    realUrl.startsWith("https%3A%2F%2F")) {
                realUrl = URLDecoder.decode(realUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, e);
            realUrl = null;
        }
        return realUrl;
    }

    public static void setExcludePattern(Pattern pattern) {
        excludePattern = pattern;
    }
}
