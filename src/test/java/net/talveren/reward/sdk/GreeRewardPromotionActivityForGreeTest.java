/*
 * Robolectric tests that open GreeRewardPromotionActivityForGree with intent extras and read the
 * URL its WebView loads. They check the query fields, then ask StandInServer through status for
 * the code it answers with, so 200 shows the server took the request as the activity built it.
 * Page callbacks and WebView history are driven by hand, because Robolectric's WebView runs
 * neither. Other tests cover the back key, the close button and links that open in the browser.
 */
package net.talveren.reward.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.stub.Screens;
import net.talveren.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The promotion screen opened as an app would: its page request signed with the manifest's site
 * key, the click-campaign hand-over to the browser, and no rooted flag on a device without su.
 */
@RunWith(RobolectricTestRunner.class)
public class GreeRewardPromotionActivityForGreeTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void promotionPageLoadsWithSpinnerBackAndClose() throws IOException {
        GreeRewardPromotionActivityForGree activity = open(new Intent().putExtra("IDENTIFIER", "player-1"));
        WebView webView = Screens.find(activity.findViewById(android.R.id.content), WebView.class);
        String url = shadowOf(webView).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // Only the part before '?' is compared, so the order of the query fields does not matter.
        assertEquals("https://reward.platform.example/3.0.301i", url.substring(0, url.indexOf('?')));
        assertEquals("player-1", uri.getQueryParameter("identifier"));
        assertEquals("52", uri.getQueryParameter("media_id"));
        assertEquals("1.7.1", uri.getQueryParameter("sdk_ver"));
        // Only the length of the user field is fixed.
        assertEquals(40, uri.getQueryParameter("user").length());
        // Only the presence of these fields is checked, since their values depend on the device
        // Robolectric emulates.
        for (String name : new String[] {"model", "system", "lang", "country", "digest"}) {
            assertNotNull(name, uri.getQueryParameter(name));
        }
        // Without a CAMPAIGN_ID extra no campaign_id is sent.
        assertNull(uri.getQueryParameter("campaign_id"));
        assertEquals(200, status(url));

        ProgressBar spinner = Screens.find(activity.findViewById(android.R.id.content), ProgressBar.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The WebView runs no callbacks, so onPageStarted shows the spinner and onPageFinished
        // hides it when called here by hand.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());

        // A reward page stays in the view; back walks back to the list.
        // (Robolectric's WebView keeps no history of its own: the pages go in as the view loads them.)
        shadowOf(webView).pushEntryToHistory(url);
        String campaignPage = "https://reward.platform.example/3.0.301r?campaign_id=5";
        // False means the WebView loads a page of the reward site itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, campaignPage));
        shadowOf(webView).pushEntryToHistory(campaignPage);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Back called goBack once and left nothing earlier in history.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(webView.canGoBack());

        // Another site's link opens in the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.platform.example/games"));
        assertEquals("https://www.platform.example/games",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The first ImageButton under the content view closes the activity.
        Screens.find(activity.findViewById(android.R.id.content), ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickCampaignOpensBrowserAndFinishes() throws IOException {
        // A campaign ID together with CLICK_CAMPAIGN sends the user to the browser at once,
        // instead of loading a page in the WebView.
        GreeRewardPromotionActivityForGree activity = open(new Intent().putExtra("CAMPAIGN_ID", 5)
                .putExtra("CLICK_CAMPAIGN", true).putExtra("IDENTIFIER", "player-1"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // This path differs from the list's path, /3.0.301i, and the reward page's path,
        // /3.0.301r.
        assertEquals("/3.0.301c", browser.getData().getPath());
        assertEquals("5", browser.getData().getQueryParameter("campaign_id"));
        assertEquals(200, status(browser.getDataString()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void campaignAndItemFieldsAreSigned() throws IOException {
        // The identifier holds a space and '&', and the item name holds non-ASCII text, so the URL
        // must encode them for the signed request to reach the server intact.
        String url = promotionUrl(new Intent().putExtra("CAMPAIGN_ID", 6).putExtra("IDENTIFIER", "player 1&2")
                .putExtra("ITEM_IDENTIFIER", "potion-3").putExtra("ITEM_PRICE", 120)
                .putExtra("ITEM_NAME", "回復薬 x3").putExtra("ITEM_IMAGE", "https://assets.example/i.png?v=2"));
        Uri uri = Uri.parse(url);
        assertEquals("/3.0.301r", uri.getPath());
        assertEquals("6", uri.getQueryParameter("campaign_id"));
        // Uri decoding gives back the exact item name.
        assertEquals("回復薬 x3", uri.getQueryParameter("item_name"));
        assertEquals(200, status(url));

        // Without a price the item fields are left out, and the rest is still signed.
        url = promotionUrl(new Intent().putExtra("ITEM_IDENTIFIER", "potion-3").putExtra("ITEM_NAME", "回復薬"));
        assertNull(Uri.parse(url).getQueryParameter("item_identifier"));
        assertNull(Uri.parse(url).getQueryParameter("item_name"));
        assertEquals(200, status(url));
    }

    @Test
    public void noSuInTheCheckedFoldersSendsNoPrivileged() {
        // The activity checks folders for su, and Robolectric's file system has none there, so no
        // privileged field is sent.
        assertNull(Uri.parse(promotionUrl(new Intent())).getQueryParameter("privileged"));
    }

    private static GreeRewardPromotionActivityForGree open(Intent intent) {
        // Sets the component on the intent so Robolectric builds it as an explicit start of the
        // activity.
        intent.setClass(RuntimeEnvironment.getApplication(), GreeRewardPromotionActivityForGree.class);
        return Robolectric.buildActivity(GreeRewardPromotionActivityForGree.class, intent).setup().get();
    }

    /**
     * Opens the activity with the intent and returns the URL its WebView last loaded.
     */
    private static String promotionUrl(Intent intent) {
        View content = open(intent).findViewById(android.R.id.content);
        return shadowOf(Screens.find(content, WebView.class)).getLastLoadedUrl();
    }

    /**
     * @return the status the reward server answers the URL with, as the WebView or browser loads it
     */
    private static int status(String url) throws IOException {
        // getResponseCode returns the final status. HttpURLConnection follows redirects by
        // default, but not to another protocol.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

}
