/*
 * Robolectric test of PromotionInquiryView placed in a bare Activity, as an app would place it. It
 * shows the promotion list and fetches that page from StandInServer over HTTP to find the inquiry
 * link. It then hands the link to the promotion WebViewClient and checks that the inquiry section
 * takes the list's place. Last, it checks that back restores the list and reloads it. The view's
 * fields are read directly.
 */
package net.talveren.reward.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import net.talveren.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The promotion view with an inquiry section, as an app puts it in its own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionInquiryViewTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void inquiryOpensFromPromotionPageAndBackReturns() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromotionInquiryView view = build(activity);
        activity.setContentView(view);
        view.showPromotionView(52, "player-1");
        // The list's URL is fetched over real HTTP below, because Robolectric's WebView does not
        // load pages.
        String promotionUrl = shadowOf(view.promotionWebView).getLastLoadedUrl();

        // The promotion page links to the inquiry page; following the link opens the inquiry section.
        Matcher link = Pattern.compile("href=\"([^\"]*inquiry[^\"]*)\"").matcher(fetch(promotionUrl));
        // The served HTML must contain an href with "inquiry" in it, or the test stops here.
        assertTrue(link.find());
        // HTML writes & inside an attribute as &amp;, so it is turned back into & to give the URL
        // a browser would follow.
        String inquiryUrl = link.group(1).replace("&amp;", "&");
        WebViewClient client = shadowOf(view.promotionWebView).getWebViewClient();
        // A true result means the view handles the URL itself instead of letting the promotion
        // WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(view.promotionWebView, inquiryUrl));
        assertEquals(View.GONE, view.promotionWebView.getVisibility());
        assertEquals(View.VISIBLE, view.inquiryLayout.getVisibility());
        assertEquals(View.VISIBLE, view.inquiryWebView.getVisibility());
        assertEquals(inquiryUrl, shadowOf(view.inquiryWebView).getLastLoadedUrl());
        assertTrue(fetch(inquiryUrl).contains("<form"));
        // The progress spinner stays visible until onPageFinished, which is called by hand on the
        // next line.
        assertEquals(View.VISIBLE, view.loadInquiryProgress.getVisibility());
        shadowOf(view.inquiryWebView).getWebViewClient().onPageFinished(view.inquiryWebView, inquiryUrl);
        assertEquals(View.GONE, view.loadInquiryProgress.getVisibility());

        // Back at the inquiry page's start closes it and loads the promotion list afresh.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, view.inquiryWebView.getVisibility());
        assertEquals(View.GONE, view.inquiryLayout.getVisibility());
        assertEquals(View.VISIBLE, view.promotionWebView.getVisibility());
        Uri reloaded = Uri.parse(shadowOf(view.promotionWebView).getLastLoadedUrl());
        // The reload goes to the list's path and keeps the identifier given to showPromotionView.
        assertEquals("/3.0.301i", reloaded.getPath());
        assertEquals("player-1", reloaded.getQueryParameter("identifier"));
    }

    /**
     * Builds the view with the JVM's PNG readers set aside: Robolectric's bitmap decoder throws on
     * the inline bar background (damaged data, PromotionInquiryView:66), where a device's decoder
     * gives no bitmap; without a reader Robolectric makes a placeholder bitmap.
     */
    private static PromotionInquiryView build(Activity activity) {
        IIORegistry registry = IIORegistry.getDefaultInstance();
        List<ImageReaderSpi> png = new ArrayList<ImageReaderSpi>();
        registry.getServiceProviders(ImageReaderSpi.class, true).forEachRemaining(spi -> {
            // Only readers that list the lowercase name "png" are taken out; a reader that lists
            // only "PNG" stays registered.
            if (Arrays.asList(spi.getFormatNames()).contains("png")) {
                png.add(spi);
            }
        });
        png.forEach(registry::deregisterServiceProvider);
        try {
            return new PromotionInquiryView(activity);
        } finally {
            // Re-registering in finally puts the readers back even when the constructor throws, so
            // later tests can still decode PNG.
            png.forEach(registry::registerServiceProvider);
        }
    }

    private static String fetch(String url) throws IOException {
        // The body is read as UTF-8. A 4xx or 5xx answer makes getInputStream throw an IOException
        // and fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
