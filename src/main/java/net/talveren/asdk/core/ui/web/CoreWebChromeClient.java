package net.talveren.asdk.core.ui.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * The SDK's base chrome client: moves the progress bar with the page's load progress and hides
 * it at 100.
 */
public class CoreWebChromeClient extends WebChromeClient {

    private ProgressBar progressBar;

    /**
     * @param progressBar may be null
     */
    public CoreWebChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // Progress runs 0 to 100. Any value below 100 shows the bar again, so a new load after
            // a finished one brings it back.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }
}
