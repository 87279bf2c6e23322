/*
 * Loads the URL given in the launching intent into a WebView under a title bar with a close
 * button, and loads the URL of each later intent into the same WebView. The title shows the URL
 * while a page loads and the page's own title once it finishes. Back steps through the WebView's
 * history before the activity's default handling gets it. The WebView is released when the
 * activity is destroyed.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import net.talveren.asdk.core.ResourceIds;

/**
 * In-app browser for the external pages the dashboard opens (open_external_view), given by the
 * "url" extra. Links stay in it; back goes back in its history, then closes it.
 */
public class SubBrowserActivity extends Activity {

    private WebView webView;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.getLayoutId("gree_sub_browser"));

        titleView = (TextView) findViewById(ResourceIds.getIdResId("gree_sub_browser_title"));
        Button closeButton = (Button) findViewById(ResourceIds.getIdResId("gree_sub_browser_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(ResourceIds.getIdResId("gree_sub_browser_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // onPageFinished replaces the URL that loadFromIntent shows with the loaded page's title.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                titleView.setText(view.getTitle());
            }
        });
        // Runs last because loadFromIntent writes to both titleView and webView.
        loadFromIntent(getIntent());
    }

    /**
     * Started again with REORDER_TO_FRONT while open: shows the new URL.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadFromIntent(intent);
    }

    private void loadFromIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        // An intent without a "url" extra leaves the current page and title as they are.
        if (url != null) {
            titleView.setText(url);
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no history left, the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity goes; the view must not be used after this.
        webView.destroy();
        super.onDestroy();
    }
}
