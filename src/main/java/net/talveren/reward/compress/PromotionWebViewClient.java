package net.talveren.reward.compress;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the promotion and inquiry web views. Pages of the reward server stay in the
 * view; the inquiry page opens in the inquiry view when the layout has one; any other link opens
 * outside the app.
 */
public final class PromotionWebViewClient extends WebViewClient {

    // The inquiry (contact) page is the reward server's base URL followed by this path.
    private static final String INQUIRY_PATH = "inquiry";

    private PromotionLayoutBase promotionLayout;

    public PromotionWebViewClient(PromotionLayoutBase promotionLayout) {
        this.promotionLayout = promotionLayout;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only the promotion view reports load start; the inquiry view only reports finish.
        if (view == promotionLayout.promotionWebView) {
            promotionLayout.onPromotionPageLoadStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view == promotionLayout.promotionWebView) {
            promotionLayout.onPromotionPageLoadFinished(view, url);
        } else if (view == promotionLayout.inquiryWebView) {
            promotionLayout.onInquiryPageLoadFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String baseUrl = Base64ImageDecoder.getBaseUrl();
        // This is checked before the base-URL rule, since the inquiry URL also starts with the
        // base URL and would otherwise stay in the promotion view. Only the promotion view hands
        // off; in the inquiry view the page loads in place.
        if (url.startsWith(baseUrl + INQUIRY_PATH) && view == promotionLayout.promotionWebView
                && promotionLayout.inquiryWebView != null) {
            showInquiryView(url);
            return true;
        }
        if (url.startsWith(baseUrl)) {
            return false;
        }
        // Any other link goes to another app. Without one, the link is only logged, and returning
        // true still keeps the web view from loading it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            promotionLayout.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Base64ImageDecoder.logError("PromotionWebViewClient", url, e);
        }
        return true;
    }

    /**
     * Swaps the promotion section for the inquiry section and loads the page there. The back key
     * swaps them again (PromotionLayoutBase.onKeyDown).
     */
    private void showInquiryView(String url) {
        promotionLayout.promotionWebView.setVisibility(View.GONE);
        promotionLayout.promotionLayout.setVisibility(View.GONE);
        promotionLayout.inquiryLayout.setVisibility(View.VISIBLE);
        promotionLayout.inquiryWebView.setVisibility(View.VISIBLE);
        promotionLayout.loadInquiryProgress.setVisibility(View.VISIBLE);
        // The inquiry view gets this same client, so its own links follow the same rules.
        promotionLayout.inquiryWebView.setWebViewClient(this);
        promotionLayout.inquiryWebView.getSettings().setJavaScriptEnabled(true);
        promotionLayout.inquiryWebView.loadUrl(url);
    }
}
