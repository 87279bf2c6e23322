/*
 * Takes LoadingActivity from its first dialog to its finishing result, with GameServer's asset
 * map, unreachable set and asset version setting up each case. Results are read back from the
 * downloaded files and from PreferenceStore counters ("/" plus the file name for each file, and
 * "asset_version"). Each test builds the screen with open(), waits for each new dialog with
 * dialog(before) and answers it with click. Background tasks run on real threads while
 * NewProcess.runUntil advances the main looper in 10 ms steps. Timing cases also touch the moving
 * images through tap() and move lastLoadTime by reflection.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.talveren.stub.GameServer;
import net.talveren.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The asset download screen (LoadingActivity and AssetDownloadTask) against the game stand-in,
 * whose list is newer than the stored assets.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The message of the error dialog, whose positive button retries.
     */
    private static final String FAILED = "データの読み込みに失敗しました。";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        // Frames come as time passes: the screen's 1 ms animation loop would never let the
        // looper idle otherwise.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void downloadsEveryListedFileAfterAskingItsSize() throws Exception {
        LoadingActivity loading = open();
        AlertDialog ask = dialog(null);
        assertEquals("追加データをダウンロードします", shadowOf(ask).getTitle());
        // 78 bytes is the total size the screen reports for the listed files it still needs,
        // formatted with one decimal and "B".
        assertTrue(shadowOf(ask).getMessage().toString().endsWith("ファイルサイズ:78.0B"));

        click(ask, DialogInterface.BUTTON_POSITIVE);
        NewProcess.runUntil(loading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        assertEquals("100%", ((TextView) loading.findViewById(R.id.loading_percent_text)).getText().toString());
        for (Map.Entry<String, byte[]> asset : GameServer.assets.entrySet()) {
            // Each asset is stored flat in the data folder under its base name, so
            // "sound/se_tap.ogg" becomes "se_tap.ogg".
            String name = new File(asset.getKey()).getName();
            assertArrayEquals(asset.getValue(), Files.readAllBytes(new File(app.getApplicationInfo().dataDir, name).toPath()));
            // A stored file's counter is set to 1.
            assertEquals(1, PreferenceStore.getInstance(app).getInt("/" + name));
        }
        assertEquals(1, PreferenceStore.getInstance(app).getInt("asset_version"));
    }

    @Test
    public void cancelClosesTheScreenAndTheNextOneAsksAgain() throws Exception {
        // The request count before this test's screens, so that only later requests are checked
        // below.
        int requests = StandInServer.requests().size();
        LoadingActivity loading = open();
        AlertDialog ask = dialog(null);
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        NewProcess.runUntil(loading::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loading).getResultCode());

        open();
        assertEquals("追加データをダウンロードします", shadowOf(dialog(ask)).getTitle());
        // The second screen asked again without having fetched any sound file.
        assertFalse(StandInServer.requests().subList(requests, StandInServer.requests().size()).toString().contains("/agk/web/sound/"));
    }

    @Test
    public void failedFileShowsRetryAndRetryFetchesIt() throws Exception {
        // Only this one file fails, and everything else downloads.
        GameServer.unreachable.add("sound/se_start_dragonroar.ogg");
        LoadingActivity loading = open();
        AlertDialog ask = dialog(null);
        click(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog failed = dialog(ask);
        assertEquals(FAILED, shadowOf(failed).getMessage());

        GameServer.unreachable.clear();
        // After the failure, retry fetches the file again and the screen completes normally.
        click(failed, DialogInterface.BUTTON_POSITIVE);
        NewProcess.runUntil(loading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        assertEquals(1, PreferenceStore.getInstance(app).getInt("/se_start_dragonroar.ogg"));
    }

    @Test
    public void fileOfAnotherSizeIsNotRecordedAsStored() throws Exception {
        LoadingActivity loading = open();
        AlertDialog ask = dialog(null);
        // The server now serves bytes of another size than the list gave, because this happens
        // after the dialog was shown.
        GameServer.assets.put("sound/bg_dc_theme.ogg", "changed since the list was read\n".getBytes());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        NewProcess.runUntil(loading::isFinishing);

        PreferenceStore store = PreferenceStore.getInstance(app);
        // A size mismatch leaves the counter at 0 and "__exist" set to "false", while the other
        // files are still recorded.
        assertEquals(0, store.getInt("/bg_dc_theme.ogg"));
        assertEquals("false", store.getString("/bg_dc_theme.ogg/__exist"));
        assertEquals(1, store.getInt("/se_start_dragonroar.ogg"));
    }

    @Test
    public void filesNotServedOrOfAnotherSizeAreFetchedByTheNextScreen() throws Exception {
        LoadingActivity loading = open();
        AlertDialog ask = dialog(null);
        // This file is no longer served, and the other one changes size, with its old bytes kept
        // in roar.
        byte[] theme = GameServer.assets.remove("sound/bg_dc_theme.ogg");
        byte[] roar = GameServer.assets.put("sound/se_start_dragonroar.ogg", "changed since the list was read\n".getBytes());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        NewProcess.runUntil(loading::isFinishing);

        GameServer.assets.put("sound/bg_dc_theme.ogg", theme);
        GameServer.assets.put("sound/se_start_dragonroar.ogg", roar);
        open();
        // The next screen asks only for the two files that were not recorded, so its size is
        // exactly their original lengths added up.
        assertTrue(shadowOf(dialog(ask)).getMessage().toString().endsWith("ファイルサイズ:" + (theme.length + roar.length) + ".0B"));
    }

    @Test
    public void offlineShowsRetryAndRetryAsksOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the screen sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GameServer.unreachable.add("app_assets/android_app_assets_list.xml");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A baseline of completed tasks, used to detect the first download's end.
        long done = tasks.getCompletedTaskCount();
        LoadingActivity loading = open();
        // The first download fails before the tap, so the retry it schedules is due within the
        // 5 s below and finds the tap's dialog up.
        NewProcess.runUntil(() -> tasks.getCompletedTaskCount() > done);
        // Delivers what the finished task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The tap needs a laid-out image; before layout its width is 0.
        NewProcess.runUntil(() -> loading.findViewById(R.id.loading_imageA).getWidth() > 0);

        // A tap on the moving image checks the connection at once.
        tap(loading, 601);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(FAILED, shadowOf(failed).getMessage());

        // Back online, and the list can be served again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        GameServer.unreachable.clear();
        // Under Robolectric this advances the clock by 5 s instead of blocking, so the pending
        // retry is due.
        SystemClock.sleep(5000);
        click(failed, DialogInterface.BUTTON_POSITIVE);
        // A successful retry leads to the size question dialog again.
        assertEquals("追加データをダウンロードします", shadowOf(dialog(failed)).getTitle());
    }

    @Test
    public void retryAfterFiveMinutesWithoutProgressWaitsAnotherFive() throws Exception {
        // No list comes, so no download dialog covers the screen; its retry is 5 s off.
        GameServer.unreachable.add("app_assets/android_app_assets_list.xml");
        LoadingActivity loading = open();
        NewProcess.runUntil(() -> loading.findViewById(R.id.loading_imageB).getWidth() > 0);
        // Five minutes of the wall clock, which the screen reads, pass without progress.
        NewProcess.field(LoadingActivity.class, "lastLoadTime").set(loading, System.currentTimeMillis() - 301000);

        // Each tap on a moving image checks the timeout at once.
        tap(loading, 601);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(FAILED, shadowOf(failed).getMessage());
        click(failed, DialogInterface.BUTTON_POSITIVE);
        // Retry dismisses the dialog and restarts the wait.
        NewProcess.runUntil(() -> !failed.isShowing());
        tap(loading, 901);
        // No new dialog: the retry restarted the five-minute count, so the second tap finds no
        // timeout.
        assertEquals(failed, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadStartedWhileOneWaitsToRetryLeavesItsHold() throws Exception {
        GameServer.unreachable.add("app_assets/android_app_assets_list.xml");
        // Both tasks share the static activeCount that NewProcess.start zeroes.
        AssetDownloadTask first = new AssetDownloadTask(app), second = new AssetDownloadTask(app);
        first.execute();
        // The first fails and holds the count until its retry, 5 s later.
        NewProcess.runUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED);
        second.execute();
        NewProcess.runUntil(() -> second.getStatus() == AsyncTask.Status.FINISHED);

        // Once the second task has finished, only the first's pending retry still holds the count.
        assertEquals(1, NewProcess.field(AssetDownloadTask.class, "activeCount").get(null));
    }

    @Test
    public void upToDateListClosesTheScreen() throws Exception {
        // A stored version equal to the server's means the list is up to date.
        PreferenceStore.getInstance(app).putInt("asset_version", GameServer.assetVersion);
        LoadingActivity loading = open();

        NewProcess.runUntil(loading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        // The screen finishes with RESULT_OK and no dialog at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static LoadingActivity open() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /**
     * @return the dialog shown after the given one
     */
    private static AlertDialog dialog(AlertDialog before) throws InterruptedException {
        // Comparing with before stops a still-latest earlier dialog from being returned; null
        // accepts any dialog.
        NewProcess.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps the screen at the given distance right of its horizontal dpi, where the images start.
     */
    private static void tap(LoadingActivity loading, int x) {
        DisplayMetrics metrics = new DisplayMetrics();
        loading.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, at y = 301. For example, with xdpi 160 and an offset of
        // 601, x is 761.
        loading.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (int) metrics.xdpi + x, 301, 0));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
    }
}
