/*
 * Web view subclass that checks ViewUtils.canLoadPage before loadUrl, reload, goBack and
 * goForward, showing the error dialog and doing nothing when the check fails, and adds the SDK
 * user-agent header to each URL load. It drives WebView onPause and onResume through reflection,
 * runs small scripts for scrolling and reloading, passes touch and focus events to one optional
 * listener, and in setUp sets the exclusion pattern, cache, cookies and storage settings.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.storage.CookieHelper;
import net.talveren.asdk.core.ui.GreeWebView;

public class WebViewAppWebView extends GreeWebView {
    /**
     * Made on first use by loadUrlWithHeaders and reused for later loads.
     */
    HashMap<String, String> headers = null;

    public WebViewAppWebView(Context context) {
        super(context);
    }

    public WebViewAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewAppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls super.loadUrl directly, skipping this class's overrides, so the connectivity check is
     * not repeated.
     */
    private void loadUrlWithHeaders(String url) {
        if (headers == null) {
            headers = new HashMap<String, String>();
            headers.put("X-GREE-User-Agent", WebViewAppUtils.getUserAgent(getContext()));
        }
        super.loadUrl(url, headers);
    }

    /**
     * onPause is found by name through reflection; if that fails the exception is printed and only
     * pauseTimers runs. pauseTimers pauses timers for every WebView in the process, not only this
     * one.
     */
    public void pauseWebView() {
        WebView webview = WebViewAppWebView.this;
        Class<?> webViewClass = WebView.class;
        try {
            Method m = webViewClass.getMethod("onPause");
            m.invoke(webview);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        }
        pauseTimers();
    }

    /**
     * Sends the page height and the element's offset to a JavaScript interface named
     * noiframeScroll, which the page must be able to reach. It goes through super.loadUrl, so it
     * skips the connectivity check and the header.
     */
    public void scrollToElement(String elementId) {
        String script = "javascript:var elem_max = document.body.scrollHeight;" +
            "var elem_pos = document.getElementById(\"" +
            elementId +
            "\").offsetTop;" +
            "noiframeScroll.onBodyScrollHeight(elem_max);" +
            "noiframeScroll.onElementOffsetTop(elem_pos);";

        super.loadUrl(script);
    }

    /**
     * touch events reach the listener before the WebView handles them, and focus changes after.
     */
    public interface WindowEventListener {
        void onFocusChange(boolean focus);
        void onTouch(MotionEvent evt);
    }

    WindowEventListener listener = null;

    public void setListener(WindowEventListener listener) {
        this.listener = listener;
    }

    /**
     * Timers are resumed before onResume, the reverse of the order in pauseWebView.
     */
    public void resumeWebView() {
        resumeTimers();
        WebView webview = WebViewAppWebView.this;
        Class<?> webViewClass = WebView.class;
        try {
            Method m = webViewClass.getMethod("onResume");
            m.invoke(webview);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the page has an element app_ plus the application id, asks the container script to
     * reload; otherwise it reloads the document. Going through super.loadUrl skips the
     * connectivity check.
     */
    public void reloadPage() {
        String reloadJavascriptMethod = "javascript:if(document.getElementById('app_" +
            ConfigStore.get("applicationId") +
            "')!=null){" +
            "try{GREE.container({method:'reload'});}" +
            "catch(e){console.log(e);}" +
            "}else{location.reload()}";
            super.loadUrl(reloadJavascriptMethod);
    }

    @Override
    public void goBack() {
        if(ViewUtils.canLoadPage(getContext(), true)) {
            super.goBack();
        }
    }

    @Override
    public void goForward() {
        if(ViewUtils.canLoadPage(getContext(), true)) {
            super.goForward();
        }
    }

    @Override
    public void loadUrl(String url) {
        if(ViewUtils.canLoadPage(getContext(), true)) {
            loadUrlWithHeaders(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // A caller's map gets the header put in place, so the map passed in is changed; null falls
        // back to the shared header map.
        if(ViewUtils.canLoadPage(getContext(), true)) {
            if (headers != null) {
                headers.put("X-GREE-User-Agent", WebViewAppUtils.getUserAgent(getContext()));
                super.loadUrl(url, headers);
            } else {
                loadUrlWithHeaders(url);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt){
        if(listener!=null){
            listener.onTouch(evt);
        }

        return super.onTouchEvent(evt);
    }

    @Override
    public void onWindowFocusChanged(boolean focus){
        super.onWindowFocusChanged(focus);
        if(listener!=null){
            listener.onFocusChange(focus);
        }
    }

    @Override
    public void reload() {
        if(ViewUtils.canLoadPage(getContext(), true)) {
            super.reload();
        }
    }

    @Override
    public void setUp() {
        super.setUp();

        // exclude URL pattern setting.
        String excludedPattern = "^" + ApiEndpoints.getRootUrl().replace("/", "\\/").replace(".", "\\.") + ".*";
        // ConfigStore can override the default; an empty configured value leaves the earlier
        // exclude pattern in place.
        String webViewAppUrlPattern = ConfigStore.get(WebViewAppUtils.getExcludePatternKey(), excludedPattern);

        // When the debug setting is true, a toast shows a configured pattern that differs from the
        // default.
        if (Boolean.parseBoolean(ConfigStore.get("debug", "false")) && !excludedPattern.equals(webViewAppUrlPattern)) {
            Toast toast = Toast.makeText(getContext(), "url pattern:" + webViewAppUrlPattern, Toast.LENGTH_LONG);
            toast.show();
        }

        if (webViewAppUrlPattern.length() > 0) {
            WebViewAppUtils.setExcludePattern(Pattern.compile(webViewAppUrlPattern));
        }

        // On by default; clearCache(true) also deletes cached files on disk.
        if (Boolean.valueOf(ConfigStore.get("enableClearCache", "true"))) {
            clearCache(true);
        }

        CookieHelper.set("mdVersion", WebViewAppUtils.getAppName(getContext()));
        CookieHelper.set("mdName", WebViewAppUtils.getSdkName());

        WebSettings settings = WebViewAppWebView.this.getSettings();

        String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // setDatabasePath has effect only below KitKat, so it is set only there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(databasePath);
        }
        settings.setDatabaseEnabled(true);
        // With both set, page calls to window.open are passed to the chrome client, which must
        // create the new window.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

    }
}
