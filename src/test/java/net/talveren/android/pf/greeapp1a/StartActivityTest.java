/*
 * Checks the title screen. It plays the theme, shows a notification passed in, and starts the
 * game's web view on a tap or, with autoStart, by itself. Its asset version check sends it to
 * LoadingActivity when GameServer has a newer version. setUp calls NewProcess.start and stores the
 * server's current asset version, so a test reaches the loading path only by raising
 * GameServer.assetVersion. Other tests check that two checks report once per round, and that
 * ringer, headset and unlock broadcasts reach the BGM player.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import net.talveren.stub.GameServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The title screen (StartActivity) and its asset version check, against the game stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        // The assets of the stand-in's version are stored.
        PreferenceStore.getInstance(app).putInt("asset_version", GameServer.assetVersion);
    }

    @Test
    public void startButtonPlaysItsSoundAndOpensTheGame() throws Exception {
        StartActivity start = open(new Intent().putExtra("notification", "メンテナンスのお知らせ"));

        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
        assertEquals("メンテナンスのお知らせ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The tap is repeated inside Wait.until until an activity is queued. Peeking leaves the
        // intent in place for the assertion that reads it.
        Wait.until(() -> {
            tap(start.startScreenView);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals(WebViewAppDraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/se_start_dragonroar.ogg")));
        // The game's web view must end up with exactly these three URL prefixes, in this order.
        assertArrayEquals(new String[] {"https://game-server.example/", "https://appsrv.example/", "https://pf.talveren.net/"},
                WebViewAppDraActivity.allowedPrefixes);
    }

    @Test
    public void autoStartOpensTheGameByItself() throws Exception {
        open(new Intent().putExtra("autoStart", true));

        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WebViewAppDraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerAssetsOpenTheLoadingScreenForResult() throws Exception {
        // Raising the server's version after setUp makes it differ from the stored one.
        GameServer.assetVersion = 2;
        StartActivity start = open(new Intent().putExtra("autoStart", true));

        Wait.until(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        assertEquals(LoadingActivity.class.getName(), shadowOf(start).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // LoadingActivity is opened for a result with request code 1001.
        assertEquals(1001, shadowOf(start).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failedCheckGoesOnWithoutLoading() throws Exception {
        GameServer.assetVersion = 2;
        // With the asset list unreachable, the check fails, and a failed check goes on to the game
        // as if nothing were new.
        GameServer.unreachable.add("app_assets/android_app_assets_list.xml");
        open(new Intent().putExtra("autoStart", true));

        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WebViewAppDraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ofTwoChecksStartedTogetherOnlyOneReports() throws Exception {
        java.util.List<Boolean> reports = new java.util.ArrayList<Boolean>();
        for (int round = 1; round <= 2; round++) {
            // Both tasks share one reports list, and each round must add exactly one entry, so the
            // size is 1 after round 1 and 2 after round 2.
            AssetVersionCheckTask first = check(reports), second = check(reports);
            first.execute();
            second.execute();
            // The second check runs before the main thread hears of the first's end.
            second.get();
            // runUntil drives the main thread until the second task is FINISHED, so any result it
            // reports arrives before the count is read.
            NewProcess.runUntil(() -> second.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(round, reports.size());
        }
    }

    @Test
    public void ringerHeadsetAndUnlockAreFollowed() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, new Intent()).setup();
        ExtendedPlayer bgm = NewProcess.bgm();

        // Silent ringer mode brings the BGM player's volume to 0.
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0f);
        // Plugging in a headset (state 1) brings the BGM back to 0.75 even though the ringer is
        // still silent.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(0.75f, shadowOf(bgm).getLeftVolume(), 0f);

        // With the keyguard in restricted input mode, resuming must not start the BGM.
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        start.pause().resume();
        assertFalse(bgm.isPlaying());
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        // Once unlocked, the ACTION_USER_PRESENT broadcast is what starts the theme again.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
    }

    private AssetVersionCheckTask check(java.util.List<Boolean> reports) {
        // The anonymous subclass records each result, true for an update and false for none.
        return new AssetVersionCheckTask(app) {
            @Override
            protected void onUpdateAvailable() {
                reports.add(true);
            }

            @Override
            protected void onNoUpdate() {
                reports.add(false);
            }
        };
    }

    private static StartActivity open(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to registered receivers before the test reads the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the start button.
     */
    private static void tap(StartScreenView view) {
        try {
            // The button's rectangle is read through reflection from the buttonDst field, so the
            // touch lands at its center.
            Rect button = (Rect) NewProcess.field(StartScreenView.class, "buttonDst").get(view);
            long now = SystemClock.uptimeMillis();
            // A down and then an up at the same time and place make one tap.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.centerX(), button.centerY(), 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
