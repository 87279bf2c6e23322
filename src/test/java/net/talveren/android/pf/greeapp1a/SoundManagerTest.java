/*
 * Checks SoundManager against files in the app data directory and under the packaged sound folder,
 * with volume and on/off settings read from the PreferenceStore. setUp calls NewProcess.start
 * before each test fetches its instances. Tests then drive playback and idle the main looper, and
 * NewProcess.playing, bgm, downloaded and packaged tell which file the players hold. The download
 * helper writes a file and a mark keyed by its name with a leading slash. A file is expected to
 * play from the data directory only when its mark is 1.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sound engine: downloaded or packaged files, settings kept in the preferences, navi voices.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PreferenceStore store;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        store = PreferenceStore.getInstance(app);
    }

    @Test
    public void downloadedFilesPlayBeforePackagedOnes() throws Exception {
        download("bg_dc_theme.ogg", 1);
        download("navi_f_0001a.ogg", 1);
        // A download that was cut short stays marked 0.
        download("se_start_dragonroar.ogg", 0);
        // A setting of 40 out of 100 is expected to reach the BGM player as 0.4.
        store.putInt("vol_bgm", 40);

        SoundManager sound = SoundManager.getInstance(app);
        // The final boolean loops the track; aBgmAfterOneThatEndedPlays passes false and sees the
        // track end.
        sound.changeBgmFile("bg_dc_theme", 1, true);
        sound.playVoice("navi_f_0001a", false, false);
        sound.playSe("se_start_dragonroar", false);
        // Playback is checked only after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NewProcess.playing(NewProcess.downloaded("bg_dc_theme.ogg")));
        // Wait.until polls until the BGM player's left volume reaches 0.4.
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() == 0.4f);
        assertTrue(NewProcess.playing(NewProcess.downloaded("navi_f_0001a.ogg")));
        // With mark 0, the sound effect comes from the packaged sound folder even though a
        // downloaded file exists.
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/se_start_dragonroar.ogg")));
    }

    @Test
    public void soundOffIsKeptAndDefaultsTurnItOn() throws Exception {
        store.putString("player_sound_on", "0");
        SoundManager sound = SoundManager.getInstance(app);
        sound.changeBgmFile("bg_dc_theme", 1, true);
        // With player_sound_on at 0, neither call above starts the theme.
        sound.saveCurrentBgm("bg_dc_theme");
        assertFalse(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));

        // Restoring defaults also turns sound back on, so the theme saved above starts once the
        // looper idles.
        sound.restoreDefaultVolumes();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
        assertEquals("1", store.getString("player_sound_on"));
        assertEquals(75, store.getInt("vol_bgm"));
        assertEquals(50, store.getInt("vol_voice"));
    }

    @Test
    public void aBgmAfterOneThatEndedPlays() throws Exception {
        SoundManager sound = SoundManager.getInstance(app);
        sound.changeBgmFile("bg_prologue", 1, false);
        // As a device's player does, it refuses a call made in the wrong state.
        shadowOf(NewProcess.bgm()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_prologue.ogg")));
        // The prologue is not looped: it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(NewProcess.bgm().isPlaying());

        // A new BGM must still start after the previous track ended, while the shadow refuses
        // calls made in the wrong state.
        sound.changeBgmFile("bg_dc_theme", 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NewProcess.playing(NewProcess.packaged("sound/bg_dc_theme.ogg")));
    }

    @Test
    public void theBgmComesBackUpWhenAVoiceTakesOverFromADuckingOne() throws Exception {
        download("se_dk_roar.ogg", 1);
        SoundManager sound = SoundManager.getInstance(app);
        sound.changeBgmFile("bg_dc_theme", 1, true);
        // The last argument true makes this voice duck the BGM. 0.75 times 0.2 gives 0.15, which
        // passes the check for below 0.16.
        sound.playVoice("se_dk_roar", false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The BGM (0.75) goes down to 0.2 of itself while the ducking voice plays.
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() < 0.16f);

        // A voice that does not duck replaces the ducking one, and the BGM is expected back at its
        // full 0.75.
        sound.playVoice("navi_f_0001a", false, false);
        Wait.until(() -> {
            try {
                // playing throws checked exceptions, which the lambda turns into an
                // AssertionError.
                return NewProcess.playing(NewProcess.packaged("sound/voice/navi_f_0001a.ogg"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Wait.until(() -> shadowOf(NewProcess.bgm()).getLeftVolume() == 0.75f);
    }

    @Test
    public void naviVoicesFollowTheGender() throws Exception {
        SoundManager sound = SoundManager.getInstance(app);
        // Gender 2 selects the navi_m files. Any of the three takes a, b and c passes, because the
        // choice among them is left open.
        sound.setGender(2);
        sound.playNaviVoice();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001a.ogg"))
                || NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001b.ogg"))
                || NewProcess.playing(NewProcess.packaged("sound/voice/navi_m_0001c.ogg")));
    }

    /**
     * Stores a file as the asset download does, marked 1 (stored) or 0 (not yet stored).
     */
    private void download(String name, int mark) throws Exception {
        // The file goes straight into dataDir under its bare name, which is where a downloaded
        // file is expected.
        Files.write(new File(app.getApplicationInfo().dataDir, name).toPath(), ("downloaded " + name).getBytes());
        // The key is the file name with a leading slash, for example /bg_dc_theme.ogg.
        store.putInt("/" + name, mark);
    }
}
