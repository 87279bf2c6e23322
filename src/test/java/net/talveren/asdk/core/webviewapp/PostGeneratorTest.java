/*
 * Robolectric test for PostGenerator, which posts the game's first page with an OAuth 1.0
 * HMAC-SHA1 signed form instead of loading it. Setup starts the server and grants a permission.
 * Teardown clears the firstPageURL and enableSamplePost settings. assertSigned rebuilds the
 * signature from the URL and form on its own and compares it with the one sent. The test covers
 * both the configured first page and the development sample page.
 */
package net.talveren.asdk.core.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.R;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.webviewapp.WebViewAppActivityTest;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's first page opened with a POST signed for the player (the firstPageURL and
 * enableSamplePost settings).
 */
@RunWith(RobolectricTestRunner.class)
public class PostGeneratorTest {

    @Before
    public void setUp() {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        ConfigStore.put("firstPageURL", null);
        ConfigStore.put("enableSamplePost", null);
    }

    private static String encode(String value) {
        // URLEncoder turns spaces into +, so those are swapped for %20 to match the encoding of
        // the signature base.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Checks the body as the first page's server would: every field there, and the signature
     * made over the URL and all the parameters with the consumer secret and the token secret.
     */
    private static Map<String, String> assertSigned(String url, byte[] body, String tokenSecret) throws Exception {
        Map<String, String> form = StandInServer.parseForm(new String(body, StandardCharsets.UTF_8));
        // The TreeMap sorts the parameters by name, the order the signature base needs.
        Map<String, String> parameters = new TreeMap<String, String>(form);
        // The signature is taken out, since it is not part of what is signed.
        String signature = parameters.remove("oauth_signature");
        // Parameters from the URL's query are signed along with the form fields.
        parameters.putAll(StandInServer.parseForm(url.substring(url.indexOf('?') + 1)));
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Each pair is written as name=encoded value, and the pairs are joined with &.
            joined.append(joined.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
        }
        // The base is POST, the URL without its query, and the joined parameters. The last two are
        // encoded and joined with &.
        String base = "POST&" + encode(url.substring(0, url.indexOf('?'))) + "&" + encode(joined.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the consumer secret and the token secret joined with &.
        mac.init(new SecretKeySpec(("stand-in-consumer-secret&" + tokenSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), signature);
        // The form must hold exactly 11 fields, the signature included.
        assertEquals(11, form.size());
        return form;
    }

    @Test
    public void firstPageIsPostedSignedForThePlayer() throws Exception {
        ConfigStore.put("firstPageURL", "https://apps.platform.example/10001/");
        // SignedIn.as returns the access token. The matching secret is read back from the Gree
        // shared preferences.
        String token = SignedIn.as("7001", 2);
        String tokenSecret = RuntimeEnvironment.getApplication().getSharedPreferences("Gree", Context.MODE_PRIVATE)
                .getString("tokenSecret", null);
        WebViewAppActivityTest.GameActivity activity = Robolectric.buildActivity(WebViewAppActivityTest.GameActivity.class)
                .setup().get();
        // Waits for authorization to finish before checking that no URL was loaded.
        Wait.until(Authorization::isAuthorized);
        // The start page is posted to, not loaded.
        assertNull(shadowOf((WebViewAppWebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // What the screen posts.
        PostGenerator request = new PostGenerator();
        // Initialised with the activity, then initOAuth is called, before the URL and body are
        // read.
        request.init(activity);
        request.initOAuth();
        String url = request.getPostUrl();
        // The configured first page is kept, with use_iframe and an encoded user agent added to
        // its query.
        assertTrue(url.startsWith("https://apps.platform.example/10001/?use_iframe=false&X-GREE-User-Agent=GreeWebview%2F1.3.4%3B38+%28"));
        Map<String, String> form = assertSigned(url, request.getPostData(), tokenSecret);
        assertEquals("10001", form.get("opensocial_app_id"));
        assertEquals("7001", form.get("opensocial_viewer_id"));
        assertEquals(token, form.get("oauth_token"));
        // The token secret is also sent as a form field.
        assertEquals(tokenSecret, form.get("oauth_token_secret"));

        // The sample page is built from the development mode.
        ConfigStore.put("firstPageURL", null);
        // With firstPageURL cleared and the sample post enabled, the URL comes from the
        // development-mode host instead.
        ConfigStore.put("enableSamplePost", "true");
        request = new PostGenerator();
        request.init(activity);
        request.initOAuth();
        url = request.getPostUrl();
        assertTrue(url.startsWith("https://mpf-stg7.platform.example/?mode=ggp&act=noiframe&guid=ON&use_iframe=false&"));
        assertSigned(url, request.getPostData(), tokenSecret);
    }
}
