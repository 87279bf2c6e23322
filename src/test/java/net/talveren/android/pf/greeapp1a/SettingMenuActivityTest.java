/*
 * Drives the sound settings screen and checks that each control writes to the shared
 * PreferenceStore and to the SoundManager singleton. It also checks that the update button's asset
 * version check ends in the right dialog. Before every test, open starts StandInServer and builds
 * the activity. The helpers drag and dialogAfterUpdate wrap the two interactions used most. The
 * update tests set asset_version before the click, so the check compares it with
 * GameServer.assetVersion.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.SeekBar;

import net.talveren.stub.GameServer;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sound settings screen the menu's setting_menu link opens (SettingMenuActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuActivityTest {

    private PreferenceStore preferences;
    private SoundManager sound;
    private SettingMenuActivity activity;

    @Before
    public void open() {
        // The server runs before the activity is built, and the update tests check that the
        // request reached it.
        StandInServer.start();
        preferences = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        sound = SoundManager.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
    }

    /**
     * A drag of the slider to value, ended by lifting the finger.
     */
    private void drag(int id, int value) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, progress change and stop are sent in the order a finger gives them. The
        // assertions that follow expect the value to be stored by the time onStopTrackingTouch
        // returns.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void soundOnOffVolumesAndDefaultsAreKept() {
        activity.findViewById(R.id.menu_sound_off).performClick();
        assertEquals("0", preferences.getString("player_sound_on"));
        assertFalse(sound.isSoundOn());
        activity.findViewById(R.id.menu_sound_on).performClick();
        assertEquals("1", preferences.getString("player_sound_on"));
        assertTrue(sound.isSoundOn());

        drag(R.id.menu_bgm_seekbar, 30);
        drag(R.id.menu_se_sseekbar, 40);
        drag(R.id.menu_voice_sseekbar, 20);
        assertEquals(30, preferences.getInt("vol_bgm"));
        assertEquals(40, preferences.getInt("vol_se"));
        assertEquals(20, preferences.getInt("vol_voice"));
        // Only the BGM volume is read back from SoundManager; the other two are checked in the
        // preferences alone.
        assertEquals(30, sound.getBgmVolume());

        // Defaults are 75 for BGM and SE and 50 for voice. The voice slider itself must move to
        // 50, not just the stored value.
        activity.findViewById(R.id.default_button).performClick();
        assertEquals(75, preferences.getInt("vol_bgm"));
        assertEquals(75, preferences.getInt("vol_se"));
        assertEquals(50, preferences.getInt("vol_voice"));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.menu_voice_sseekbar)).getProgress());
    }

    private AlertDialog dialogAfterUpdate() {
        activity.findViewById(R.id.update_button).performClick();
        // The dialog appears only after the check answers, so Wait.until polls for it instead of
        // reading it at once.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateFindsNoNewData() {
        // Equal versions mean there is nothing to download.
        preferences.putInt("asset_version", GameServer.assetVersion);
        assertEquals("更新データはありません。", shadowOf(dialogAfterUpdate()).getMessage().toString());
        assertTrue(StandInServer.requests().contains("GET game-server.example/agk/web/app_assets/android_app_assets_list.xml"));
    }

    @Test
    public void updateOffersTheDownloadOfNewData() {
        // One below the server's version is enough to count as newer data.
        preferences.putInt("asset_version", GameServer.assetVersion - 1);
        AlertDialog dialog = dialogAfterUpdate();
        assertEquals("新しいデータをダウンロードします。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posts, so LoadingActivity is queued
        // before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateWithoutANetworkOffersARetry() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the update ends in the connection error dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("インターネットに接続できませんでした。通信環境をご確認ください。", shadowOf(dialogAfterUpdate()).getMessage().toString());
    }
}
