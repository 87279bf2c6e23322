package net.talveren.android.pf.greeapp1a;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.talveren.stub.GameServer;
import net.talveren.stub.SignedIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts each test as a new process of the app starts: signed in, against the game
 * stand-in's data: Robolectric keeps the app's static state from test to test, so the
 * process-wide pieces (preferences, sound engine, asset tasks, URL white list) are dropped; the
 * user allowed notifications. A sound player's data source reads "offset:first bytes" of the file
 * it plays.
 */
final class NewProcess {

    private NewProcess() {
    }

    static void start() throws Exception {
        // The tasks of an earlier test end first, and what they posted goes with that test's
        // messages: their results would reach this test's screens and counts.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 30 s of real time for the pool to drain; past that the reset goes on with
        // tasks still running, without failing.
        long end = System.currentTimeMillis() + 30000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        ShadowPausedLooper.resetLoopers();
        SoundManager sound = (SoundManager) field(SoundManager.class, "instance").get(null);
        if (sound != null) {
            field(SoundManager.class, "updateThread").set(sound, null);
        }
        field(SoundManager.class, "instance").set(null, null);
        field(PreferenceStore.class, "instance").set(null, null);
        field(AssetDownloadTask.class, "activeCount").set(null, 0);
        field(AssetDownloadTask.class, "remoteVersion").set(null, -1);
        field(AssetVersionCheckTask.class, "activeChecks").set(null, 0);
        field(WebViewAppDraActivity.class, "soundPlayer").set(null, null);
        // Cleared so a test can see the start screen fill the list anew, as StartActivityTest
        // asserts.
        WebViewAppDraActivity.allowedPrefixes = null;
        SignedIn.as("1001", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        GameServer.reset();
        // Each file-descriptor source becomes "offset:first bytes", so a packaged asset and a
        // downloaded file of the same name never compare equal.
        DataSource.setFileDescriptorTransform(NewProcess::head);
        // Every player reports a 1000 ms duration and no preparation delay, so an unlooped sound
        // ends after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * @return the data source of a packaged sound file, e.g. "sound/se_tap.ogg"
     */
    static DataSource packaged(String path) throws Exception {
        android.content.res.AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // The asset's start offset goes in because head reads from it; packaged files share one
        // descriptor and differ only by offset and bytes.
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    /**
     * @return the data source of a file downloaded into the app's data folder
     */
    static DataSource downloaded(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(
                RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/" + name)) {
            return DataSource.toDataSource(in.getFD());
        }
    }

    /**
     * @return whether the sound engine's BGM, voice or sound effect players play the source
     */
    static boolean playing(DataSource source) throws Exception {
        SoundManager sound = SoundManager.getInstance(RuntimeEnvironment.getApplication());
        // The sound effect slots are joined with the BGM and voice players; empty slots are
        // skipped below.
        java.util.List<Object> players = new java.util.ArrayList<Object>(java.util.Arrays.asList(
                (Object[]) field(SoundManager.class, "sePlayers").get(sound)));
        players.add(field(SoundManager.class, "bgmPlayer").get(sound));
        players.add(field(SoundManager.class, "voicePlayer").get(sound));
        for (Object player : players) {
            if (player != null && ((ExtendedPlayer) player).isPlaying()
                    && source.equals(shadowOf((ExtendedPlayer) player).getDataSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the sound engine's BGM player
     */
    static ExtendedPlayer bgm() {
        try {
            return (ExtendedPlayer) field(SoundManager.class, "bgmPlayer").get(SoundManager.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper as time passes until the condition holds (thirty seconds of real time at
     * most).
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper 10 ms, then sleeps 5 ms of real time so background tasks
            // can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static String head(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Reads at most 24 bytes, fewer for a short file. For a downloaded file holding
            // "downloaded bg_dc_theme.ogg" at offset 0, this gives "0:downloaded bg_dc_theme.o".
            ByteBuffer bytes = ByteBuffer.allocate(24);
            // A read at an absolute offset leaves the channel position alone; at end of file
            // nothing is read and only "offset:" remains.
            channel.read(bytes, offset);
            // ISO-8859-1 maps every byte to one char, so distinct bytes always give distinct
            // strings.
            return offset + ":" + new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // The fields read and reset here are private.
        field.setAccessible(true);
        return field;
    }
}
