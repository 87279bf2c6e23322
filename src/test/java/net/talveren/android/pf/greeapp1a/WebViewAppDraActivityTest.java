/*
 * Drives the game screen under Robolectric and checks what it loads, shows and plays. Each test
 * opens the activity with open(), which runs the lifecycle and focuses the window. The page's side
 * is played by navigate(), which hands a URL to the web view client as a page navigation would,
 * and by calls on the JavaScript interface object. Results are read back from the last URL the web
 * view was asked to load (last()), from started intents, from dialogs and from the sound player's
 * state. click(), press() and navigate() idle the main looper after acting, so UI work they post
 * has run before the next assertion; Wait.until covers work that ends later.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;

import net.talveren.android.pf.greeapp1a.ui.NavigationBar;
import net.talveren.android.pf.greeapp1a.ui.StatusBar;
import net.talveren.android.pf.greeapp1a.ui.WebViewAppBoardButton;
import net.talveren.android.pf.greeapp1a.ui.WebViewAppNotificationButton;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.stub.GameServer;
import net.talveren.stub.Screens;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game screen (WebViewAppDraActivity): its views, tool bar, bookmarks, keys and sound
 * lifecycle. Robolectric's web view loads no page: the page's navigations are handed to the web
 * view's client, and the pages the app loads are read from the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppDraActivityTest {

    /**
     * Base of the game's page URLs; the expected in-frame and container URLs are built from it,
     * e.g. APP + "home.php?u=" for the my-page button.
     */
    private static final String APP = "https://appsrv.example/agk/web/";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        // Records the server's asset version as the installed one, so the screen opens without a
        // download prompt; resumeAfterReleasedSoundChecksTheAssets raises the server's value past
        // this one to get the prompt.
        PreferenceStore.getInstance(app).putInt("asset_version", GameServer.assetVersion);
    }

    @Test
    public void gameScreenOpensFromTheStartScreen() {
        // With autoStart the start screen launches the next activity by itself; the test waits for
        // that intent and opens the game screen with it, so the screen gets the intent
        // StartActivity built.
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("autoStart", true)).setup();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        WebViewAppDraActivity game = open(shadowOf(app).getNextStartedActivity()).get();

        WebView web = web(game);
        // The first page is the platform's page for application id 10001, the applicationId the
        // configuration gives.
        assertEquals("https://apps.platform.example/10001", web.getUrl());
        // Only the end is compared, so the default part of the user agent string before the app's
        // token is not pinned.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DraColleApp/1.3.4"));
        // The page reaches the app through the object registered under the script name "android";
        // pageScriptSetsTheMenuAndTheViewerId calls that object directly.
        assertTrue(shadowOf(web).getJavascriptInterface("android") instanceof LauncherJsInterface);
        assertTrue(((ViewGroup) game.findViewById(R.id.bottom_bar_layout)).getChildAt(0) instanceof NavigationBar);
        // Until a bookmark is saved, the first slot shows the empty-slot label; the same label
        // comes back after a delete.
        Wait.until(() -> "近道追加".contentEquals(button(game, R.id.button_fav0).getText()));

        // The status bar's buttons open the platform's board and its notices.
        StatusBar bar = (StatusBar) ((ViewGroup) game.findViewById(R.id.top_bar_layout)).getChildAt(0);
        // dashboardUrl() consumes the started intent, so the notification click below reads its
        // own intent and not the board's.
        Screens.find(bar, WebViewAppBoardButton.class).performClick();
        assertEquals("https://games.platform.example/dashboard/", dashboardUrl());
        ((ViewGroup) Screens.find(bar, WebViewAppNotificationButton.class)).getChildAt(0).performClick();
        // Only the action parameter is matched; the rest of the notices URL is not pinned here.
        assertTrue(dashboardUrl().contains("action=ggp_timeline"));
    }

    @Test
    public void toolBarButtonsOpenTheirPages() throws Exception {
        // This open() uses a bare ACTION_VIEW intent, not the one the start screen builds.
        WebViewAppDraActivity game = open().get();

        // From the start page the page moves inside the game's frame, by a link click.
        click(game, R.id.Button_mypage);
        // On the start page the button does not load its target directly: the loaded URL is a
        // script, and the target goes into its 'href' argument; the u value is not pinned, so only
        // the prefix is matched.
        assertTrue(last(game).startsWith("javascript:"));
        assertTrue(last(game).contains("'href','" + APP + "home.php?u="));
        // Tool bar clicks also play the decide sound effect from the packaged assets.
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/se_decide.ogg")));
        // From another page it loads through the container page.
        web(game).loadUrl("https://pf.talveren.net/1/?url=" + enc(APP + "home.php"));
        click(game, R.id.button_gacha);
        // In container form the target is URL-encoded into the url parameter, e.g. APP +
        // "gacha/gacha_list.php?u=" encoded, followed by the u value.
        assertTrue(last(game).startsWith("https://pf.talveren.net/1/?url=" + enc(APP + "gacha/gacha_list.php?u=")));
        click(game, R.id.button_compo);
        assertTrue(last(game).startsWith("https://pf.talveren.net/1/?url=" + enc(APP + "compo/card_list.php?u=")));
    }

    @Test
    public void pageSetsTheShortcutAndTheMenuWhoseUrlLoads() throws Exception {
        WebViewAppDraActivity game = open().get();
        // sn becomes the shortcut's label, sh the command it sends and mn the menu's HTML, as the
        // assertions below show; gn=2 goes with the navi_m voices checked at the end.
        navigate(game, "dracolleapp://menu.show/?sh=" + enc("#quest") + "&sn=" + enc("クエスト") + "&jb=2&mn="
                + enc("<li>イベント</li>") + "&gn=2");
        // The label, the enabled state and the footer are awaited together, since they are updated
        // after the navigation returns.
        Wait.until(() -> "クエスト".contentEquals(button(game, R.id.Button_shortcut).getText())
                && button(game, R.id.Button_shortcut).isEnabled()
                && game.findViewById(R.id.linearLayout_foot).getVisibility() == View.VISIBLE);

        click(game, R.id.Button_shortcut);
        // The command travels as a JSON string inside the script, hence escaped quotes: \\\" in
        // the Java literal is \" in the loaded URL.
        assertTrue(last(game).contains("\\\"command\\\":\\\"#quest\\\""));
        click(game, R.id.Button_menu);
        ShadowActivity.IntentForResult menu = shadowOf(game).getNextStartedActivityForResult();
        // The menu button starts LauncherActivity for a result, passing the page's mn HTML in the
        // HTML extra.
        assertEquals(LauncherActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals("<li>イベント</li>", menu.intent.getStringExtra("HTML"));
        web(game).loadUrl("https://pf.talveren.net/1/");
        // Result code 1 with a URL extra opens that URL; the container page is loaded first so the
        // result loads in container form, and the given http address ends up under APP's https
        // base.
        shadowOf(game).receiveResult(menu.intent, 1, new Intent().putExtra("URL", "http://appsrv.example/agk/web/item/list.php"));
        assertTrue(last(game).startsWith("https://pf.talveren.net/1/?url=" + enc(APP + "item/list.php?u=")));
        // The page's gender picks the navi voices.
        SoundManager.getInstance(app).playNaviVoice();
        // Idling lets the main-thread work started by playNaviVoice run; three variants can be
        // picked, so any one of them is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001a.ogg"))
                || NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001b.ogg"))
                || NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001c.ogg")));
    }

    @Test
    public void toolBarHidesWhileAPageLoads() {
        WebViewAppDraActivity game = open().get();
        navigate(game, "dracolleapp://menu.show/?sh=" + enc("#top") + "&sn=top&jb=1");
        View foot = game.findViewById(R.id.linearLayout_foot);
        // The footer is confirmed visible first, so the GONE below comes from the load and not
        // from the start state.
        Wait.until(() -> foot.getVisibility() == View.VISIBLE);

        WebChromeClient chrome = shadowOf(web(game)).getWebChromeClient();
        // Progress 10 then 100 is a full page load as the chrome client sees it.
        chrome.onProgressChanged(web(game), 10);
        chrome.onProgressChanged(web(game), 100);
        // One second of main-looper time lets a delayed hide run before the footer is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, foot.getVisibility());
    }

    @Test
    public void pageScriptSetsTheMenuAndTheViewerId() throws Exception {
        WebViewAppDraActivity game = open().get();
        LauncherJsInterface page = (LauncherJsInterface) shadowOf(web(game)).getJavascriptInterface("android");
        // Without @JavascriptInterface the web view would not expose these methods to the page's
        // script.
        assertTrue(LauncherJsInterface.class.getMethod("onPageChanged", String.class).isAnnotationPresent(JavascriptInterface.class));
        assertTrue(LauncherJsInterface.class.getMethod("parseViewerId", String.class).isAnnotationPresent(JavascriptInterface.class));

        // onPageChanged takes the same query form as menu.show, here with k_sf and k_dc as well;
        // sn sets the shortcut label.
        page.onPageChanged("k_sf=1&k_dc=1&sh=" + enc("#top") + "&sn=" + enc("トップ") + "&jb=3");
        Wait.until(() -> "トップ".contentEquals(button(game, R.id.Button_shortcut).getText()));
        // parseViewerId takes opensocial_viewer_id out of a page URL; later tool bar links carry
        // it.
        page.parseViewerId(APP + "home.php?opensocial_viewer_id=1001&x=1");
        click(game, R.id.Button_mypage);
        assertTrue(last(game).contains("home.php?u="));
        // The closing quote shows the viewer id is the last parameter of the link's href.
        assertTrue(last(game).contains("&opensocial_viewer_id=1001'"));
    }

    @Test
    public void menuResultTwoGoesBackToTheStartScreen() {
        WebViewAppDraActivity game = open().get();
        click(game, R.id.Button_menu);

        // Result code 2, with no data, from the menu starts the start screen and finishes the game
        // screen.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, 2, null);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void bookmarksAreAddedOpenedRenamedAndDeleted() throws Exception {
        WebViewAppDraActivity game = open().get();
        // A menu.show carrying only ur gives the page's URL, which a new bookmark saves.
        navigate(game, "dracolleapp://menu.show/?ur=" + enc(APP + "card/card_list.php?page=2&u=1700000000000"));

        click(game, R.id.button_fav0);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The suggested title is the default name numbered 01 for the first bookmark.
        assertEquals("近道01", ((EditText) shadowOf(add).getView()).getText().toString());
        ((EditText) shadowOf(add).getView()).setText("カード");
        press(add, DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> "カード".contentEquals(button(game, R.id.button_fav0).getText()));
        // A fresh BookmarkManager reads what was saved: the URL relative to APP, its parameters in
        // the page's order.
        assertEquals("card/card_list.php?page=2&u=1700000000000", new BookmarkManager(game).urls.get(0));

        click(game, R.id.button_fav0);
        // Opening rebuilds the link: u comes right after the path and page=2 is moved to the end
        // of the href.
        assertTrue(last(game).contains("'href','" + APP + "card/card_list.php?u="));
        assertTrue(last(game).contains("&page=2'"));

        button(game, R.id.button_fav0).performLongClick();
        // In the long-click options item 1 renames; item 0, used below, deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("デッキ");
        // A page that loads meanwhile sends its menu; the same bookmark is renamed.
        navigate(game, "dracolleapp://menu.show/?sh=" + enc("#top") + "&sn=top&jb=1");
        // The rename goes to the slot chosen at the long click even though a menu.show arrived
        // while its dialog was open.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("デッキ", new BookmarkManager(game).titles.get(0));

        button(game, R.id.button_fav0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deleting asks for a confirmation; after it the count is 0 and the slot shows the
        // empty-slot label again.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new BookmarkManager(game).getCount());
        Wait.until(() -> "近道追加".contentEquals(button(game, R.id.button_fav0).getText()));
    }

    @Test
    public void backGoesBackInTheWebView() {
        WebViewAppDraActivity game = open().get();
        // The pages the web view went through.
        shadowOf(web(game)).pushEntryToHistory("https://apps.platform.example/10001");
        // Two history entries give the web view a page to go back to.
        shadowOf(web(game)).pushEntryToHistory(APP + "home.php");

        // Back steps one entry back in the web view instead of closing the screen.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("https://apps.platform.example/10001", web(game).getUrl());
        assertFalse(game.isFinishing());
    }

    @Test
    public void resumeAfterReleasedSoundChecksTheAssets() {
        ActivityController<WebViewAppDraActivity> game = open();
        // Raising the server's version makes the installed one from setUp stale.
        GameServer.assetVersion++;

        // Pause and resume re-check the assets and ask for a download; the positive answer starts
        // LoadingActivity.
        game.pause().resume();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新しいデータをダウンロードします。", shadowOf(ask).getMessage());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBgmComesBackAtItsVolumeAfterAPause() {
        ActivityController<WebViewAppDraActivity> controller = open();
        // A music.play navigation starts the bgm named by file.
        navigate(controller.get(), "dracolleapp://music.play/?file=bg_dc_theme&immediate=1");

        // The ringer is on, as it was.
        controller.pause().resume();
        Wait.until(() -> NewProcess.bgm().isPlaying());
        // After resume the bgm plays again at left volume 0.75, as before the pause.
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() == 0.75f);
    }

    @Test
    public void ringerHeadsetAndUnlockAreFollowed() throws Exception {
        ActivityController<WebViewAppDraActivity> controller = open();
        WebViewAppDraActivity game = controller.get();
        navigate(game, "dracolleapp://music.play/?file=bg_dc_theme&immediate=1");

        // A silent ringer mutes the bgm to 0; a plugged headset (state 1) brings back 0.75 while
        // the ringer stays silent.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() == 0f);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() == 0.75f);

        // Locked: the sound waits for the unlock.
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        controller.pause().resume();
        assertFalse(NewProcess.bgm().isPlaying());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(game, WebViewAppDraActivity.class);
        // The task list has the game screen on top when the user-present broadcast arrives; then
        // the bgm plays again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Wait.until(() -> NewProcess.bgm().isPlaying());
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
    }

    /**
     * Opens the game screen from the intent StartActivity's start gives, its window focused.
     */
    static ActivityController<WebViewAppDraActivity> open(Intent intent) {
        // setup() runs the lifecycle through resume and makes the activity visible; focus is
        // delivered afterwards as a real window would.
        return Robolectric.buildActivity(WebViewAppDraActivity.class, intent).setup().windowFocusChanged(true);
    }

    static ActivityController<WebViewAppDraActivity> open() {
        // A bare ACTION_VIEW intent with no extras.
        return open(new Intent(Intent.ACTION_VIEW));
    }

    static WebView web(Activity game) {
        return game.findViewById(R.id.webview);
    }

    /**
     * @return the URL the app last loaded in the web view
     */
    static String last(Activity game) {
        // Robolectric records each loadUrl call, script URLs included, whether the app or the test
        // made it.
        return shadowOf(web(game)).getLastLoadedUrl();
    }

    /**
     * Hands a URL to the web view's client, as the page's navigation would.
     *
     * @return whether the app took the URL over (false: the web view loads it)
     */
    static boolean navigate(Activity game, String url) {
        // The client is called directly because Robolectric's web view loads nothing; idling
        // afterwards runs the UI updates the client posted.
        boolean taken = shadowOf(web(game)).getWebViewClient().shouldOverrideUrlLoading(web(game), url);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    static String enc(String text) {
        // The one-argument encode uses the platform's default charset and form encoding, so a
        // space becomes +.
        return URLEncoder.encode(text);
    }

    private String dashboardUrl() {
        // Consumes the next started intent and checks it opens DashboardActivity; the URL is the
        // fragment's key extra.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        return dashboard.getStringExtra(DashboardContentFragment.DASHBOARD_URL_KEY);
    }

    private static Button button(Activity game, int id) {
        return game.findViewById(id);
    }

    static void click(Activity game, int id) {
        button(game, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
