/*
 * Drives the game screen's command bridge the way its page would. Each test signs in a user,
 * builds the screen, and waits in Page.of until the first page is loaded and both sound handlers
 * exist; it then sends commands and waits for the script the screen evaluates as its answer. The
 * sound tests install empty sound files and read the shadow media players the screen creates for
 * them. The deposit, logout and upgrade tests inspect the activities the screen starts and play
 * back their results or the focus change that ends them.
 */
package net.talveren.asdk.api.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.deposit.UncommittedOrderChecker;
import net.talveren.asdk.core.session.AppInfo;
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
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Commands the game's page sends to the screen through the bridge, and the answers it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    /**
     * The answer evaluated when a command with callback "cb" succeeds; other callbacks are formed
     * by replacing "cb(" with their own name and bracket, as in "se(" below.
     */
    private static final String SUCCESS = "cb({\"result\":\"success\",\"param\":{\"data\":{}}});";

    private WebViewAppActivityTest.GameActivity activity;
    private Page page;
    private int commands;

    @Before
    public void setUp() {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Sound.install puts this setting; clearing it here keeps later tests from using this
        // test's folder.
        ConfigStore.put("assetsSoundsPath", null);
    }

    private void open(String userId) {
        // Each test signs in its own user id, so a later test does not build on an earlier test's
        // user.
        SignedIn.as(userId, 2);
        // setup() drives the screen through create, start and resume before Page.of waits for its
        // first page.
        activity = Robolectric.buildActivity(WebViewAppActivityTest.GameActivity.class).setup().get();
        page = Page.of(activity);
    }

    /**
     * Sends a sound command with the callback "cb" + the number of the command, and waits for its
     * failure answer.
     */
    private void expectFailure(String params, String message) {
        // For example, the first check with {"type":"BGM","action":"pause"} sends
        // {"type":"BGM","action":"pause","callback":"cb1"} and waits for
        // cb1({"result":"fail",...}). The replace acts on every "}", so it only works for params
        // with no nested object.
        String callback = "cb" + (++commands);
        page.expect("control_sound", params.replace("}", ",\"callback\":\"" + callback + "\"}"),
                callback + "({\"result\":\"fail\",\"param\":{\"data\":{\"errorMessage\":\"" + message + "\"}}});");
    }

    @Test
    public void controlSoundPlaysAndStopsMusicAndEffects() {
        // Sound.install runs before open so the create listener is in place and records every
        // player the screen makes, from the first.
        Sound sound = Sound.install("bgm_town", "se_coin");
        open("6001");
        page.expect("control_sound", "{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_town\",\"volume\":\"0.4\",\"callback\":\"cb\"}", SUCCESS);
        // Index 0 is the music player, because it is the first one made; index 1 is the effect
        // started next.
        assertEquals(State.STARTED, sound.players.get(0).getState());
        // The volume arrives as the string "0.4" and must come out exactly as 0.4f on the left
        // channel; the tolerance is zero.
        assertEquals(0.4f, sound.players.get(0).getLeftVolume(), 0f);
        page.expect("control_sound", "{\"type\":\"SE\",\"action\":\"play\",\"name\":\"se_coin\",\"callback\":\"se\"}",
                SUCCESS.replace("cb(", "se("));
        assertEquals(State.STARTED, sound.players.get(1).getState());

        // The stop commands carry no callback, so no answer comes back; the wait below watches
        // both players reach END instead.
        page.send("control_sound", "{\"type\":\"BGM\",\"action\":\"stop\"}");
        page.send("control_sound", "{\"type\":\"SE\",\"action\":\"stop\"}");
        Wait.until(() -> sound.players.get(0).getState() == State.END && sound.players.get(1).getState() == State.END);
    }

    @Test
    public void controlSoundAnswersItsErrors() {
        Sound.install("bgm_town", "se_coin");
        open("6002");
        // An unknown type (VOICE) and an unknown action (pause) both fail with the same generic
        // message.
        expectFailure("{\"type\":\"VOICE\",\"action\":\"play\",\"name\":\"bgm_town\"}", "invalid parameter");
        expectFailure("{\"type\":\"BGM\",\"action\":\"pause\"}", "invalid parameter");
        // A name containing a path part is refused with its own message, before any lookup for a
        // missing file such as bgm_castle.
        expectFailure("{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"../bgm_town\"}", "invalid file name pattern");
        expectFailure("{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_castle\"}", "file not found");
        // A volume of 1.5 and a loop count of -2 are refused as invalid parameters.
        expectFailure("{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_town\",\"volume\":\"1.5\"}", "invalid parameter");
        expectFailure("{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_town\",\"loop\":\"-2\"}", "invalid parameter");
        // Four effects at a time.
        for (int channel = 0; channel < 4; channel++) {
            page.expect("control_sound", "{\"type\":\"SE\",\"action\":\"play\",\"name\":\"se_coin\",\"callback\":\"se" + channel + "\"}",
                    SUCCESS.replace("cb(", "se" + channel + "("));
        }
        expectFailure("{\"type\":\"SE\",\"action\":\"play\",\"name\":\"se_coin\"}", "exceeded SE channels");
    }

    @Test
    public void depositCommandsAskTheDepositScreen() {
        open("6003");
        // The command is handled off the test thread, so the started activity has to be waited for
        // rather than read at once.
        page.send("confirm_deposit_order_sending", "{\"callback\":\"cb\"}");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("greeapp10001://deposit", check.getDataString());
        // The deposit screen is started only to check for an open order; the check-only extra is
        // set to true.
        assertTrue(check.getBooleanExtra(UncommittedOrderChecker.EXTRA_CHECK_ONLY, false));
        // The deposit screen tells what became of the open order.
        activity.sendBroadcast(new Intent(Intent.ACTION_SEND).setType(UncommittedOrderChecker.MIME_TYPE)
                .putExtra(UncommittedOrderChecker.EXTRA_ORDER_STATE, UncommittedOrderChecker.STATE_COMMITTED));
        // A committed order is answered as "noreceipt".
        Wait.until(() -> page.answered("cb({\"result\":\"noreceipt\"});"));

        page.send("show_deposit_product_dialog", "{\"callback\":\"shown\"}");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The product dialog command starts the deposit screen with the checker's request code.
        assertEquals(UncommittedOrderChecker.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The game's window gets the focus back when the deposit screen closes.
        activity.webView.onWindowFocusChanged(true);
        // The answer here carries no data and comes only after the game's web view regains window
        // focus.
        Wait.until(() -> page.answered("shown({});"));
    }

    /**
     * @return the sign-in screen the SDK started, with its page's client
     */
    private static WebView setupPage(Intent intent) {
        // Builds the sign-in screen from the intent the game screen started. The web view is taken
        // as the first child of the first child of the content view, so this depends on that
        // layout's nesting.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void logoutRunsTheSetupAndReloadsTheStartPage() {
        open("6004");
        ShadowWebView web = shadowOf(activity.webView);
        // Loads a further page first so the screen has history for the later clear to act on.
        activity.webView.loadUrl("https://apps.platform.example/10001/mypage");
        page.send("logout", "{}");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        WebView setup = setupPage(shadowOf(activity).getNextStartedActivity());
        // Feeding the sign-in page's client the success URL plays a finished sign-in. The history
        // clear and reload are then checked at once, without a wait.
        shadowOf(setup).getWebViewClient().shouldOverrideUrlLoading(setup, AppInfo.getSuccessUrl());
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(WebViewAppActivityTest.START_PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void needUpgradeUpgradesAndRefreshesTheUser() {
        open("6005");
        // target_grade and service_code are passed through to the sign-in screen's url extra, and
        // callback_url is handed back in the answer.
        page.send("need_upgrade", "{\"target_grade\":\"3\",\"service_code\":\"s1\",\"callback\":\"up\",\"callback_url\":\"https://apps.platform.example/10001/after\"}");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertTrue(upgrade.getStringExtra("url").endsWith("&target_grade=3&service_code=s1"));
        WebView setup = setupPage(upgrade);
        shadowOf(setup).getWebViewClient().shouldOverrideUrlLoading(setup, AppInfo.getSuccessUrl());
        // In the answer, the callback_url's slashes are escaped as "\/".
        Wait.until(() -> page.answered("up({\"result\":\"success\",\"callback_url\":\"https:\\/\\/apps.platform.example\\/10001\\/after\"});"));
        assertTrue(StandInServer.requests().contains("GET os.platform.example/api/rest/people/@me/@self"));

        // Without a grade there is nothing to upgrade to.
        page.send("need_upgrade", "{\"callback\":\"up2\"}");
        // With no target_grade, the screen answers fail and starts no sign-in screen.
        Wait.until(() -> page.answered("up2({\"result\":\"fail\"});"));
    }

    @Test
    public void reloadPopupLocalGoesBackOrToTheStartPage() throws Exception {
        open("6006");
        ShadowWebView web = shadowOf(activity.webView);
        // The second script interface on the web view; onReloadPopupLocal is called on it through
        // reflection, the way the page's script would.
        Object sdk = web.getJavascriptInterface("GreePlatformSDK");
        activity.webView.loadUrl("https://apps.platform.example/10001/popup");
        web.setCanGoBack(true);
        ReflectionHelpers.callInstanceMethod(sdk, "onReloadPopupLocal");
        // While the web view can go back, the reload is one goBack call.
        Wait.until(() -> web.getGoBackInvocations() == 1);
        web.setCanGoBack(false);
        ReflectionHelpers.callInstanceMethod(sdk, "onReloadPopupLocal");
        // Once there is no history left, the reload loads the start page instead.
        Wait.until(() -> WebViewAppActivityTest.START_PAGE.equals(web.getLastLoadedUrl()));
    }
}
