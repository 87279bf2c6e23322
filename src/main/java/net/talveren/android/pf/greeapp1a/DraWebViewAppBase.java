/*
 * Thin base for the app's chrome clients. It passes the context and progress bar to the SDK chrome
 * client, casting the context to WebViewAppActivity, so any other Context type throws
 * ClassCastException.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppChromeClient;

/**
 * ChromeClient中間クラス
 */
public class DraWebViewAppBase extends WebViewAppChromeClient {
    WebView webView;

    /***
     * コンストラクタ
     */
    public DraWebViewAppBase(Context context, ProgressBar progressBar) {
        super((WebViewAppActivity) context, progressBar);
    }

}
