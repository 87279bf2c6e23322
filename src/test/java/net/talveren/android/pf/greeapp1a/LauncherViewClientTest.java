/*
 * Hands page URLs to the game screen's web view client through WebViewAppDraActivityTest's
 * helpers: navigate passes a URL the way the page's navigation would, last reads what the screen
 * loaded most recently, click presses a game-screen button, and enc builds query values. Each test
 * starts after NewProcess.start has reset the static state and open() has built a signed-in game
 * screen. Effects are read back through Robolectric shadows: the sound players, the vibrator,
 * dialogs, started intents, scheduled alarms and notifications.
 */
package net.talveren.android.pf.greeapp1a;

import static net.talveren.android.pf.greeapp1a.WebViewAppDraActivityTest.click;
import static net.talveren.android.pf.greeapp1a.WebViewAppDraActivityTest.enc;
import static net.talveren.android.pf.greeapp1a.WebViewAppDraActivityTest.last;
import static net.talveren.android.pf.greeapp1a.WebViewAppDraActivityTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page's commands (dracolleapp://command/?params) and its other URLs, handed to the game
 * screen's web view client as the page's navigation would.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherViewClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewAppDraActivity game;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        // A new game screen for every test, so no command's effect carries over from another test.
        game = WebViewAppDraActivityTest.open().get();
    }

    @Test
    public void soundCommandsPlayAndStop() throws Exception {
        navigate(game, "dracolleapp://music.play/?file=bg_dc_theme&immediate=1");
        navigate(game, "dracolleapp://se.play/?file=se_tap");
        navigate(game, "dracolleapp://voice.play/?file=navi_f_0001b");
        // Music and sound effects resolve to packaged files under sound/ with .ogg added; voices
        // resolve under sound/voice/.
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/se_tap.ogg")));
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/voice/navi_f_0001b.ogg")));

        navigate(game, "dracolleapp://music.stop/?immediate=1");
        navigate(game, "dracolleapp://se.stop/");
        navigate(game, "dracolleapp://voice.stop/");
        assertFalse(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
        assertFalse(NewProcess.playing(NewProcess.packaged("sound/se_tap.ogg")));
        assertFalse(NewProcess.playing(NewProcess.packaged("sound/voice/navi_f_0001b.ogg")));
    }

    @Test
    public void commandNeedsTheSlashAfterItsName() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The URL is still kept without the slash (true), but the command does not run.
        assertTrue(navigate(game, "dracolleapp://vibration.play?time=1"));
        assertFalse(shadowOf(vibrator).isVibrating());

        assertTrue(navigate(game, "dracolleapp://vibration.play/?time=1"));
        // With time=1 the vibration lasts 400 ms, so the parameter is not used as a raw
        // millisecond count.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void popupChoiceIsSentToThePage() {
        // selectNo identifies the popup, and text0 and text1 are its two items.
        navigate(game, "dracolleapp://popup.show/?selectNo=7&selectIndex=0&text0=" + enc("はい") + "&text1=" + enc("いいえ"));

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The page call is posted, so it reaches last() only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last(game).startsWith("javascript:var a=document.getElementById('app_1');"));
        assertTrue(last(game).contains("\\\"command\\\":\\\"popupOption(7, 1)\\\"}\",'https://appsrv.example/'"));
    }

    @Test
    public void pagesOutsideTheGameOpenInTheBrowser() {
        // The white list StartActivity fetched.
        WebViewAppDraActivity.allowedPrefixes = new String[] {"https://game-server.example/"};

        // false for the listed prefix, the game's own domain and sns.talveren.net: these stay in
        // the web view.
        assertFalse(navigate(game, "https://game-server.example/event/top.php"));
        assertFalse(navigate(game, "https://appsrv.example/agk/web/home.php"));
        assertFalse(navigate(game, "https://sns.talveren.net/help"));
        // A URL outside all of them is kept (true) and handed to a VIEW intent instead.
        assertTrue(navigate(game, "https://www.example.org/ad"));
        assertEquals("https://www.example.org/ad", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(navigate(game, "dracolleapp://safari.open/?url=" + enc("https://www.example.org/help")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/help", browser.getDataString());
    }

    @Test
    public void iframeUseTurnsTheContainerOff() {
        navigate(game, "dracolleapp://iframe.use/?flag=0&uri=" + enc("https://other.example/game/"));
        assertEquals("https://other.example/", PreferenceStore.getInstance(app).getString("app_domain"));

        click(game, R.id.Button_mypage);
        // The my-page button builds its URL from the full uri plus "home.php?u=".
        assertTrue(last(game).startsWith("https://other.example/game/home.php?u="));
    }

    @Test
    public void movieOpensTheOpeningMovie() {
        navigate(game, "dracolleapp://movie/");

        Intent movie = shadowOf(app).getNextStartedActivity();
        assertEquals(OpningMovieActivity.class.getName(), movie.getComponent().getClassName());
        // "none" in the "next" extra is what the movie command passes.
        assertEquals("none", movie.getStringExtra("next"));
    }

    @Test
    public void localNotificationIsShownAtItsTimeAndOpensTheApp() throws Exception {
        // date is given in seconds.
        navigate(game, "dracolleapp://localnotification.set/?date=2000000000&text=" + enc("スタミナ回復") + "&id=5");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 2000000000 s times 1000 gives the alarm's 2000000000000 ms.
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        // Fires the alarm's PendingIntent as the alarm would; the idle lets the broadcast post the
        // notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is posted under the id parameter, 5.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("スタミナ回復", shadowOf(notification).getContentText());

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("スタミナ回復", opened.getStringExtra("notification"));
        // Both the text and the id travel on to the splash screen that the notification opens.
        assertEquals(5, opened.getIntExtra("id", 0));
    }
}
