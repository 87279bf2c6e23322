/*
 * Robolectric tests that drive the SDK's login activity for each configured login type and check
 * which controls show, how they look and which sign-in grade each one asks for. Each test writes
 * config values through set, which records the key so the After method clears it and no value
 * carries into the next test. A tap on a sign-in control starts the setup activity; openSetup
 * builds it so the grade can be read from its WebView's URL. StandInServer is started before each
 * test so the pages and the SDK's background work get answers. Screens and Wait run the main
 * looper until an activity starts or a condition holds.
 */
package net.talveren.asdk.core.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.R;
import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.stub.Browser;
import net.talveren.stub.Screens;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK's login screen, for each login type, in front of the web-view app.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppLoginActivityTest {

    /**
     * An empty subclass gives Robolectric a concrete activity of the web-view app type to build.
     * The first test uses it to see the login screen start and, after the result, the start page
     * load.
     */
    public static class GameActivity extends WebViewAppActivity {
    }

    /**
     * Holds the keys written by set, in order. A key set twice is listed twice and is cleared
     * twice, which does no harm.
     */
    private final List<String> settings = new ArrayList<String>();

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @After
    public void dropSettings() {
        for (String key : settings) {
            ConfigStore.put(key, null);
        }
    }

    /**
     * Tests call this rather than ConfigStore.put so that the key is cleared after the test.
     */
    private void set(String key, String value) {
        settings.add(key);
        ConfigStore.put(key, value);
    }

    @Test
    public void guestSignsInAtGrade1AndTheGameLoadsItsStartPage() throws Exception {
        set("loginType", "type2");
        set("loginGuestButtonText", "@string/gree_login_guest");
        set("loginGuestButtonTextColor", "#FF0000");
        set("loginNormalButtonImage", "@drawable/gree_login_bt");
        // setup() runs create, start and resume, and the game starts activities during them; the
        // loop below reads those activities in order.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Intent toLogin = Screens.nextStarted();
        // Intents that carry an action are skipped, so the loop stops at the first intent without
        // one. That intent must target the login activity. If none comes, Wait times out after
        // thirty seconds.
        while (toLogin.getAction() != null) {
            toLogin = Screens.nextStarted();
        }
        assertEquals(WebViewAppLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Clearing the queue drops anything else the game started, so openSetup later reads the
        // intent the login screen starts and not one left over.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class, toLogin).setup().get();
        Button guest = login.findViewById(R.id.login_guest_button);
        Button normal = login.findViewById(R.id.login_normal_button);
        assertEquals(login.getString(R.string.gree_login_guest), guest.getText().toString());
        // The configured "#FF0000" must come out as Color.RED, which is the opaque value
        // 0xFFFF0000.
        assertEquals(Color.RED, guest.getCurrentTextColor());
        // No text is configured for the normal button, so it keeps its default label while its
        // background comes from the configured drawable.
        assertEquals("Login with GREE", normal.getText().toString());
        assertEquals(R.drawable.gree_login_bt, shadowOf(normal.getBackground()).getCreatedFromResId());
        guest.performClick();
        WebView page = Screens.find(openSetup(), WebView.class);
        // A guest tap asks for grade 1; in the other tests the normal controls ask for grade 2.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&grade=1"));
        // Browser.follow loads the setup page with its cookies and hands each redirect to the
        // WebViewClient. That hand-over is what lets sign-in complete and the login activity
        // finish.
        Browser.follow(page);
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login's RESULT_OK is handed to the game by hand. With it the game loads the base
        // URL, which the next line checks.
        shadowOf(game).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertEquals(WebViewAppUtils.getBaseUrl(), shadowOf(Screens.find(game, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void failureOfflineShowsTheNoticeAndEnablesTheButtonsAgain() {
        set("loginType", "TYPE2");
        // "TYPE2" is written in capitals here while the first test writes "type2"; both values
        // give the screen with the normal button.
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        Button normal = login.findViewById(R.id.login_normal_button);
        normal.performClick();
        // The button turns unclickable once sign-in starts, so a second tap cannot start another.
        assertFalse(normal.isClickable());
        WebView page = Screens.find(openSetup(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&grade=2"));
        ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The failing callback below must
        // then show the async error message.
        shadowOf(network).setActiveNetworkInfo(null);
        // The denied callback goes straight to the client instead of being loaded through Browser.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://authorized?denied=access_denied");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.gree_async_error_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the failure the button is clickable again and the activity stays open, so the user
        // can try again.
        assertTrue(normal.isClickable());
        assertFalse(login.isFinishing());
    }

    @Test
    public void touchSignsInAtTheConfiguredGrade() {
        set("loginType", "TYPE3");
        set("loginUserGrade", "normal");
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        // TYPE3 hides the guest button; a touch on the touch view starts sign-in instead.
        assertEquals(View.GONE, login.findViewById(R.id.login_guest_button).getVisibility());
        // A fresh press uses the same uptimeMillis value as both its down time and its event time,
        // at point (10, 10).
        long now = SystemClock.uptimeMillis();
        login.findViewById(R.id.login_touch_view).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        WebView page = Screens.find(openSetup(), WebView.class);
        // loginUserGrade "normal" gives grade 2.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&grade=2"));
    }

    @Test
    public void type1ShowsNoScreenAndTheDefaultScreenOpensTheTerms() {
        set("loginType", "TYPE1");
        WebViewAppLoginActivity type1 = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        // TYPE1 shows no screen: the activity finishes at once with RESULT_CANCELED.
        assertTrue(type1.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(type1).getResultCode());
        set("loginType", "DEFAULT");
        // The same key is then overwritten with DEFAULT; the After method still clears it once per
        // set call.
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        View terms = login.findViewById(R.id.terms_of_use_layout);
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.performClick();
        // A tap on the terms starts an ACTION_VIEW intent with the app's terms page as its data.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://apps.platform.example/10001", browser.getDataString());
        login.findViewById(R.id.default_normal_text).performClick();
        // On the default screen the normal text is the grade-2 control.
        assertTrue(shadowOf(Screens.find(openSetup(), WebView.class)).getLastLoadedUrl().contains("&grade=2"));
    }

    @Test
    public void aTapOnTheDefaultScreenTakesBothWaysToSignInAway() {
        set("loginType", "DEFAULT");
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        View guest = login.findViewById(R.id.default_guest_button);
        View normal = login.findViewById(R.id.default_normal_text);
        guest.performClick();
        // One guest tap makes both the guest button and the normal text unclickable.
        assertFalse(guest.isClickable());
        assertFalse(normal.isClickable());
        assertTrue(shadowOf(Screens.find(openSetup(), WebView.class)).getLastLoadedUrl().contains("&grade=1"));
    }

    @Test
    public void type4ShowsTheDefaultScreenWithTheTermsInTheirColors() {
        set("loginType", "TYPE4");
        set("TermsOfUseLinkColor", "#FF0000");
        WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.terms_of_use_layout).getVisibility());
        assertEquals(Color.RED, ((TextView) login.findViewById(R.id.terms_of_use_link)).getCurrentTextColor());
    }

    /**
     * Reads the next started intent, checks that it targets SetupActivity and builds that activity
     * so its WebView's URL can be read. A sign-in tap must come first, or Wait times out.
     */
    private static Activity openSetup() {
        Intent page = Screens.nextStarted();
        assertEquals(SetupActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, page).setup().get();
    }
}
