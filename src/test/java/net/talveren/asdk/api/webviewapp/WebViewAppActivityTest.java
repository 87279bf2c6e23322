package net.talveren.asdk.api.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.webviewapp.AudioPlayer;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game screen of the SDK: start page behind the sign-in, deep links, the screen's life cycle
 * and its custom bars.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppActivityTest {

    /**
     * The page loaded after sign-in when no deep link or close message names another one.
     * PageCommandsTest compares against it as well.
     */
    static final String START_PAGE = "https://apps.platform.example/10001";

    /**
     * The game's screen at its plainest: the SDK's own layout and no bars.
     */
    public static class GameActivity extends WebViewAppActivity {
    }

    /**
     * A game with a custom bar on top.
     */
    public static class BarGameActivity extends WebViewAppActivity {
        /**
         * The bar's callbacks do nothing. barActionsNeedTheNetwork only uses the bar's own
         * openRanking and loadUrl, reached through WebViewAppActivity.topCustomBar.
         */
        @Override
        protected WebViewAppCustomBarBase createTopBar() {
            return new WebViewAppCustomBarBase(this) {
                @Override
                public void onReceivedError(int errorCode, String description, String failingUrl) {
                }

                @Override
                public void setCaption(String title) {
                }

                @Override
                public void setTitle(String title) {
                }
            };
        }
    }

    @Before
    public void setUp() {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // The background-timer setting and the sound folder are put by individual tests and must
        // not leak into later ones.
        ConfigStore.put("enableStopJSTimerInBackground", null);
        ConfigStore.put("assetsSoundsPath", null);
    }

    @Test
    public void signedInPlayerGetsTheStartPage() {
        SignedIn.as("5001", 2);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        Wait.until(() -> START_PAGE.equals(web.getLastLoadedUrl()));
        assertTrue(Authorization.isAuthorized());
        // The user-agent header sent with the start page and the cookies set on the platform's www
        // host both carry version 1.3.4.
        assertTrue(web.getLastAdditionalHttpHeaders().get("X-GREE-User-Agent").startsWith("GreeWebview/1.3.4;38 ("));
        assertEquals("webviewiframe=off; mdVersion=1.3.4; mdName=WebViewApp",
                CookieManager.getInstance().getCookie("https://www.platform.example"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void withoutSignInTheLoginScreenComesFirst() {
        // No SignedIn here, so setup() makes the screen start the login screen for a result
        // instead of loading anything.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewAppLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen covers the game at once.
        controller.pause();
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        // An OK result from the login screen loads the start page at once, with no wait.
        assertEquals(START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkAndCloseMessageOpenTheirPages() {
        SignedIn.as("5002", 2);
        // The url inside the greeArgs JSON replaces the start page as the first page loaded.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp10001://start"))
                .putExtra("greeArgs", "{\"url\":\"https://apps.platform.example/10001/event?id=7\"}");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, link).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        Wait.until(() -> web.getLastLoadedUrl() != null);
        assertEquals("https://apps.platform.example/10001/event?id=7", web.getLastLoadedUrl());

        // A platform screen started with request code 1 closes with the page's close parameters.
        CloseMessage message = new CloseMessage();
        message.setJson("{\"url\":\"https://apps.platform.example/10001/gift\"}");
        // Request code 1 with a CloseMessage extra makes the screen load the url from the
        // message's JSON.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("CloseMessage", message));
        assertEquals("https://apps.platform.example/10001/gift", web.getLastLoadedUrl());
    }

    @Test
    public void musicFadesOutInTheBackgroundAndJsTimersStop() {
        // With this setting on, going to the background also pauses the web view; wasOnPauseCalled
        // below checks that.
        ConfigStore.put("enableStopJSTimerInBackground", "true");
        Sound sound = Sound.install("bgm_title");
        SignedIn.as("5003", 2);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        Page page = Page.of(activity);
        page.send("control_sound", "{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_title\",\"volume\":\"0.5\",\"callback\":\"cb\"}");
        Wait.until(() -> page.answered("cb({\"result\":\"success\",\"param\":{\"data\":{}}});"));
        assertEquals(State.STARTED, sound.state());

        // Pausing and stopping the screen fades the music out and leaves its player PAUSED rather
        // than released.
        controller.pause().stop();
        Wait.until(() -> sound.state() == State.PAUSED);
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());

        controller.start().resume();
        // On return the same player restarts, and its volume goes back to the 0.5 it was started
        // with, not the faded level.
        Wait.until(() -> sound.state() == State.STARTED && sound.last().getLeftVolume() == 0.5f);
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
    }

    @Test
    public void musicStartedOnTheLockScreenPlaysOnceThePlayerIsBack() {
        Sound sound = Sound.install("bgm_event");
        SignedIn.as("5004", 2);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Page page = Page.of(activity);
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard in restricted input mode, a play request leaves the new player PAUSED
        // instead of starting it.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        page.send("control_sound", "{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"bgm_event\",\"callback\":\"cb\"}");
        Wait.until(() -> sound.state() == State.PAUSED);

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // The play resumes only on the user-present broadcast, after the lock is lifted.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Wait.until(() -> sound.state() == State.STARTED);
    }

    @Test
    public void thePageLosesItsPressedStateWithTheWindowFocus() {
        SignedIn.as("5006", 2);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.webView.setPressed(true);
        // Losing window focus clears the pressed state, so the page is not left looking pressed.
        activity.webView.onWindowFocusChanged(false);
        assertFalse(activity.webView.isPressed());
    }

    @Test
    public void aPopupCoversTheGameUntilItCloses() {
        SignedIn.as("5007", 2);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow returns true and puts the new popup web view into the transport carried
        // by the message.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, created));
        WebView popup = transport.getWebView();
        assertTrue(popup.isShown());
        assertNotNull(shadowOf(popup).getWebViewClient());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // Closing the popup takes it out of the view tree and shows the game's web view again.
        assertNull(popup.getParent());
        assertTrue(activity.webView.isShown());
    }

    @Test
    public void soundStartedWithoutAVolumeFadesOutFromFullVolume() {
        Sound sound = Sound.install("se_coin");
        // An AudioPlayer built directly from the sound folder, name and extension. No volume is
        // set, so the fade starts from full volume.
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication(), ConfigStore.get("assetsSoundsPath"), "se_coin", ".m4a");
        player.start();
        player.setFadeOutDuration(0.5f);
        long start = System.nanoTime();
        // fadeOut returns only when the fade is done, since the elapsed time is checked right
        // after it. A 0.5 s fade at 100 ms a step gives five steps, and the 400 ms bound allows
        // for the four pauses between them.
        player.fadeOut();
        // Five steps of 0.2, 100 ms apart.
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        assertEquals(0f, sound.last().getLeftVolume(), 0f);
    }

    @Test
    public void aDestroyedScreenEndsItsSoundThreadsAndHearsNoMoreOfTheNetwork() throws Exception {
        SignedIn.as("5008", 2);
        // The network service is started so the screen receives connectivity changes after it is
        // destroyed.
        DependencyInjector.get(NetworkService.class).start();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        // Both handler fields are filled asynchronously, so the test waits for them before taking
        // their looper threads.
        Wait.until(() -> ReflectionHelpers.getField(activity, "backgroundHandler") != null
                && ReflectionHelpers.getField(activity, "seHandler") != null);
        Thread music = ((Handler) ReflectionHelpers.getField(activity, "backgroundHandler")).getLooper().getThread();
        Thread effects = ((Handler) ReflectionHelpers.getField(activity, "seHandler")).getLooper().getThread();
        activity.webView.loadUrl(START_PAGE + "/event");
        controller.pause().stop().destroy();
        // Destroying the screen must end both sound threads; each join waits up to 10 seconds.
        music.join(10000);
        effects.join(10000);
        assertFalse(music.isAlive() || effects.isAlive());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Plays a network loss (null) and then a reconnection, idling the main looper after each
        // broadcast so any receiver still registered would run.
        for (NetworkInfo network : new NetworkInfo[] {null, online}) {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The event page must still be the last one loaded, so a destroyed screen does not reload
        // on reconnection.
        assertEquals(START_PAGE + "/event", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void barActionsNeedTheNetwork() {
        SignedIn.as("5005", 2);
        BarGameActivity activity = Robolectric.buildActivity(BarGameActivity.class).setup().get();
        Wait.until(() -> START_PAGE.equals(shadowOf(activity.webView).getLastLoadedUrl()));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Setting the active network to null plays being offline; the online info is kept to
        // restore it later.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        WebViewAppActivity.topCustomBar.openRanking();
        WebViewAppActivity.topCustomBar.loadUrl("https://apps.platform.example/10001/shop");
        // While offline, neither bar action starts an activity or loads a page; an error dialog is
        // shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once back online, the same openRanking call starts the dashboard screen.
        WebViewAppActivity.topCustomBar.openRanking();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
    }
}
