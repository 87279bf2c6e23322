/*
 * Plays background music, short sound effects and voice clips through one shared SoundManager.
 * There is one music player, a pool of four effect players used in turn, and one voice player.
 * Each clip is read from the app data directory when the preference "/<name>.ogg" is 1, and from
 * the packaged sound assets otherwise. A background thread wakes every 50 ms. On each pass it
 * moves the music gain for fades and ducking, starts a queued track once a fade-out ends, and
 * fades out a playing voice before starting a queued one. Volumes, the sound switch and the
 * current track name are kept in PreferenceStore.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.util.Random;

class SoundManager {
    /**
     * Tick length of the update thread. A full fade from 0 to 1 at FADE_STEP takes 16 ticks, about
     * 0.8 s.
     */
    private static final int SLEEP_INTERVAL_MS = 50;
    /**
     * Music gain is held at this level while ducked rather than silenced.
     */
    private static final float DUCK_FLOOR_VOLUME = 0.2F;
    /**
     * Gain change per tick for fade-in, fade-out and the descent into ducking (1/16).
     */
    private static final float FADE_STEP = 0.0625F;
    /**
     * Gain rise per tick once ducking ends. Going from 0.2 back to 1.0 takes 26 ticks, about 1.3
     * s.
     */
    private static final float RECOVER_STEP = 0.03125F;
    /**
     * Starts music at full gain. Any other mode value fades the track in.
     */
    private static final int MODE_IMMEDIATE = 1;
    /**
     * Bit flags held in fadeFlags.
     */
    private static final int FLAG_FADE_IN = 2;
    /**
     * Set by stopBgm(false). The update thread lowers the gain and stops the music once it drops
     * below 0.
     */
    private static final int FLAG_FADE_OUT = 4;
    /**
     * A track stored in pendingBgm waits for the fade-out to finish before it starts.
     */
    private static final int FLAG_PENDING_BGM = 8;
    private static final boolean LOGGING_ENABLED = false;
    private static final boolean VERBOSE = true;

    /**
     * When true, sound is audible even while the ringer is silent or on vibrate (see isAudible).
     */
    private volatile boolean active = false;
    /**
     * Pool slot the next playSe call uses. It advances modulo POOL_SIZE only after a successful
     * prepare.
     */
    private volatile int seIndex = 0;
    /**
     * Percent values, 0 to 100, divided by 100 when applied to a player.
     */
    private volatile int seVolume = 100;
    private volatile int voiceVolume = 100;
    private volatile ExtendedPlayer[] sePlayers;
    private static final int POOL_SIZE = 4;
    /**
     * The update thread reads both players, and they are nulled on release, so the fields are
     * volatile.
     */
    private volatile ExtendedPlayer bgmPlayer, voicePlayer;
    /**
     * While true, the play and setup methods return early. The release methods set it; getInstance
     * and wakeUp clear it.
     */
    private volatile boolean released = false;
    private volatile boolean silentMode = false;
    private volatile boolean soundOn = true;
    /**
     * True while a ducking effect or voice plays. The update thread then holds the music gain near
     * DUCK_FLOOR_VOLUME.
     */
    private volatile boolean ducked = false;
    /**
     * -1 when unset. The values 1 and 2 choose the voice set in playNaviVoice.
     */
    private int gender = -1;
    /**
     * Used to skip restarting a track that is already current. stopBgm sets it to null.
     */
    private String currentBgm = null;
    private String pendingBgm = null;
    /**
     * The loop runs only while this field refers to the running thread, so reassigning it ends the
     * loop at its next check.
     */
    private volatile Thread updateThread = null;
    /**
     * Bitmask of FLAG_ values, changed both by callers and by the update thread.
     */
    private int fadeFlags = 0;
    /**
     * Fade and duck multiplier from 0 to 1. The music player's real volume is bgmGain times
     * bgmVolume.
     */
    private float bgmGain = 1.0F;
    private float bgmVolume = 1.0F;
    private static Context appContext = null;
    private static volatile SoundManager instance;
    /**
     * bgmLock also guards creation of the singleton in getInstance.
     */
    private static final Object bgmLock = new Object(), duckLock = new Object(), voiceLock = new Object();
    private static volatile PreferenceStore preferences = null;
    private String soundDir;

    /**
     * A stored volume of -1 means unset, which gives defaults of 75 for music, 75 for effects and
     * 50 for voice.
     */
    private SoundManager(Context context) {
        AppUtils.logTagged("xxxxx : SoundManager", "SoundManager", 2);

        appContext = context;
        preferences = PreferenceStore.getInstance(context.getApplicationContext());
        int storedBgmVolume = preferences.getInt("vol_bgm");
        int storedSeVolume = preferences.getInt("vol_se");
        int storedVoiceVolume = preferences.getInt("vol_voice");
        setBgmVolume(storedBgmVolume == -1 ? 75 : storedBgmVolume);

        this.seVolume = (storedSeVolume != -1 ? storedSeVolume : 75);

        this.voiceVolume = (storedVoiceVolume != -1 ? storedVoiceVolume : 50);
        String soundOnSetting = this.preferences.getString("player_sound_on");
        boolean isOn = true;
        // Only a stored "0" turns sound off. Any other value leaves it on.
        if (soundOnSetting.equalsIgnoreCase("0")) {
            isOn = false;
        }
        setSoundOn(isOn);
        initSePool();
        // Stores an empty track name. wakeUp treats an empty name as nothing to resume.
        saveCurrentBgm("");
        this.seIndex = 0;

        // Files downloaded at run time live under this directory; a preference keyed "/<name>.ogg"
        // of 1 marks one stored, otherwise the packaged asset is used.
        this.soundDir = LoadingActivity.getAppDataPath(context);

        // Background loop driving BGM fades, ducking, queued BGM changes and queued voices
        this.updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread currentThread = Thread.currentThread();
                while (SoundManager.this.updateThread == currentThread) {
                    if ((FLAG_FADE_IN & SoundManager.this.fadeFlags) != 0)
                    {
                        // While ducked, the fade-in pauses once the gain reaches the duck floor,
                        // so it does not climb above the ducked level. Below the floor it keeps
                        // rising.
                        if (!SoundManager.this.ducked || !(SoundManager.this.bgmGain >= DUCK_FLOOR_VOLUME)) {
                            SoundManager.this.bgmGain += FADE_STEP;
                            // Clearing FLAG_FADE_IN ends the fade-in; the gain is clamped to 1.0
                            // further down.
                            if (SoundManager.this.bgmGain > 1.0F)
                                fadeFlags =  fadeFlags & ~FLAG_FADE_IN;
                        }
                    }
                    else if ((FLAG_FADE_OUT & SoundManager.this.fadeFlags) != 0)
                    {
                        // Starting from 1.0, the gain reaches 0.0 after 16 ticks and drops below 0
                        // on the 17th, which stops the music.
                        SoundManager.this.bgmGain -= FADE_STEP;
                        if (SoundManager.this.bgmGain < 0.0F)
                        {
                            fadeFlags &= ~FLAG_FADE_OUT;

                            stopBgm(true);
                        }
                    }
                    // Ducking lowers the gain by FADE_STEP per tick. From 1.0 it reaches 0.25
                    // after 12 ticks, and the 13th tick gives 0.1875, which is raised to 0.2.
                    // During a fade-out the gain is not held at the floor, so the fade can go on
                    // to 0.
                    if (ducked)
                    {
                        if (bgmGain > DUCK_FLOOR_VOLUME)
                        {
                            SoundManager.this.bgmGain -= FADE_STEP;
                            if ((SoundManager.this.bgmGain < DUCK_FLOOR_VOLUME) && ((FLAG_FADE_OUT & SoundManager.this.fadeFlags) == 0))
                                SoundManager.this.bgmGain = DUCK_FLOOR_VOLUME;
                        }
                    } else {
                        // Recovery toward 1.0 runs only when no fade is in progress, so it does
                        // not fight a fade-in or fade-out.
                        if ((((FLAG_FADE_IN | FLAG_FADE_OUT) & fadeFlags) == 0) && (bgmGain < 1.0F))
                            bgmGain = (RECOVER_STEP + bgmGain);
                    }
                    if (SoundManager.this.bgmGain < 0.0F)
                        SoundManager.this.bgmGain = 0.0F;
                    if (SoundManager.this.bgmGain > 1.0F)
                        SoundManager.this.bgmGain = 1.0F;

                    // The queued track waits until the fade-out branch above has cleared
                    // FLAG_FADE_OUT.
                    if (((FLAG_PENDING_BGM & SoundManager.this.fadeFlags) != 0) && ((FLAG_FADE_OUT & SoundManager.this.fadeFlags) == 0))
                    {
                        SoundManager.this.fadeFlags &= ~FLAG_PENDING_BGM;
                        if (pendingBgm != null)
                        {
                            if (bgmPlayer != null) {
                                bgmPlayer.stop();
                            }
                            // Without this, changeBgmFile could reject the queued name as already
                            // current.
                            currentBgm = null;
                            // The player was just stopped, so changeBgmFile skips its switching
                            // branch and loads the track directly.
                            changeBgmFile(pendingBgm, bgmFadeMode, bgmFadeWithLoop);

                            fadeFlags &= ~FLAG_FADE_OUT;
                            SoundManager.this.fadeFlags |= FLAG_FADE_IN;
                            pendingBgm = null;
                        }
                    }
                    // Pushes the gain to the player on every tick, which also mutes it when sound
                    // is not audible.
                    applyBgmVolume();
                    // A queued voice fades the current one out by 0.3 per tick: 1.0, 0.7, 0.4,
                    // 0.1, then -0.2 raised to 0. On the fifth tick the value of -0.3 fails the
                    // test, so the current voice stops and the queued one starts, after about 250
                    // ms.
                    if ((voicePlayer != null) && (pendingVoice != null))
                    {
                        voiceGain -= 0.3F;
                        if (voiceGain > -0.3)
                        {
                            if (SoundManager.this.voiceGain < 0.0F)
                                SoundManager.this.voiceGain = 0.0F;
                            applyVoiceVolume();
                        }
                        else
                        {
                            stopVoice();

                            // After stopVoice the player is no longer playing, so playVoice starts
                            // this file instead of queueing it again.
                            playVoice(pendingVoice, false, false);
                            pendingVoice = null;
                        }
                    }
                    try
                    {
                        // An interrupt only shortens this sleep. The loop condition alone ends the
                        // thread.
                        Thread.sleep(SLEEP_INTERVAL_MS);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });
        this.updateThread.start();
    }

    /**
     * The last fade mode and loop flag given. They are reused when a queued track starts and when
     * setSilentMode restarts music.
     */
    int bgmFadeMode = MODE_IMMEDIATE;
    boolean bgmFadeWithLoop = true;
    boolean bgmLooping = true;
    /**
     * Set when playVoice finds a voice already playing. The update thread fades the current voice
     * out and then plays this one.
     */
    private String pendingVoice = null;
    private float voiceGain = 1.0F;

    /**
     * Double-checked creation under bgmLock, so the context from the first call is the one kept.
     * Each call clears released, which enables playback again after a release.
     */
    public static SoundManager getInstance(Context context) {
        AppUtils.logTagged("xxxxx : getInstance", "SoundManager", 2);
        if (instance == null) {
            synchronized (bgmLock) {
                if (instance == null)
                    instance = new SoundManager(context);
            }
        }
        instance.setReleased(false);
        return instance;
    }
    /**
     * Only records the request. The update thread starts it after the fade-out begun by
     * stopBgm(false) ends.
     */
    private void schedulePendingBgm(String name, int mode, boolean loop) {
        fadeFlags |= FLAG_PENDING_BGM;
        this.pendingBgm = name;
        this.bgmFadeMode = mode;
        this.bgmFadeWithLoop = loop;
    }

    /**
     * Loads a track into the music player and prepares it synchronously. The OnPreparedListener
     * from setupBgmPlayer starts it. Any exception, such as a missing file, is swallowed and
     * leaves the player reset with no source.
     */
    private void playBgmFile(String file, int mode, boolean loop) {
        synchronized (bgmLock)
        {
            AppUtils.logTagged("xxxxx : play_bgm_file " + file, "SoundManager", 2);
            if ((file == null) || (file.equalsIgnoreCase("")) || (released)) {
                return;
            }
            if (bgmPlayer == null) {
                setupBgmPlayer();
            }
            // A track that ended on its own leaves the player completed, where no new source can
            // be set.
            bgmPlayer.reset();
            AssetFileDescriptor afd = null;
            try
            {
                AppUtils.logTagged("xxxxx : sound_file " + file, "SoundManager", 2);

                int downloadState = preferences.getInt("/" + file + ".ogg");
                if (downloadState == 1) {
                    String fileName = soundDir + "/" + file + ".ogg";
                    AppUtils.logTagged("xxxxx : fileName:" + fileName, "SoundManager", 2);
                    FileInputStream is = new FileInputStream(fileName);
                    // setDataSource keeps its own reference, so the stream can be closed right
                    // after this call.
                    bgmPlayer.setDataSource(is.getFD());
                    is.close();
                    AppUtils.logTagged("xxxxx : is.close()", "SoundManager", 2);
                } else {
                    AppUtils.logTagged("xxxxx : eg.getInt(sound_file.ogg):" + preferences.getInt
                            (file + ".ogg"), "SoundManager", 2);
                    afd = appContext.getAssets().openFd("sound/" + file + ".ogg");
                    AppUtils.logTagged("xxxxx : afd" + afd, "SoundManager", 2);
                    bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }

                bgmPlayer.setLooping(loop);
                // Stores the loop flag for wakeUp and isBgmLooping.
                savePlayerLoop(loop);
                bgmPlayer.setPaused(true);
                bgmPlayer.prepare();
            }
            catch (Exception ignored)
            {
            }
            finally {
                if (afd != null) try
                {
                    afd.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Creates the player for one pool slot only if the slot is empty. Its listeners turn ducking
     * on before a ducking effect starts and off when that effect completes.
     */
    private void setupSePlayer(int index) {
        AppUtils.logTagged("xxxxx : setup_player2", "SoundManager", 2);
        if (this.released)
            return;
        if (this.sePlayers[index] == null) {
            this.sePlayers[index] = new ExtendedPlayer(index);
            this.sePlayers[index].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    if (((player instanceof ExtendedPlayer)) && (((ExtendedPlayer) player).isDucked()))
                        SoundManager.this.setDuckState(true);
                    player.start();
                }
            });
            this.sePlayers[index].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    if (!(player instanceof ExtendedPlayer))
                        return;
                    ExtendedPlayer extendedPlayer = (ExtendedPlayer) player;
                    // Only the player that caused the ducking clears it, so other effects
                    // finishing do not end it.
                    if (extendedPlayer.isDucked()) {
                        SoundManager.this.setDuckState(false);
                        extendedPlayer.setDucked(false);
                    }
                }
            });
        }
    }

    /**
     * An effect volume of 75 gives 0.75 on both channels. When not audible the player is muted,
     * and turning sound off also stops every effect.
     */
    private void applySeVolume(int index) {
        if (this.sePlayers[index] == null)
            return;
        if (!isAudible()) {
            this.sePlayers[index].setVolume(0.0F, 0.0F);
            if (!this.soundOn)
                stopAllSe();
        } else {
            this.sePlayers[index].setVolume(this.seVolume / 100.0F * 1.0F, this.seVolume / 100.0F * 1.0F);
        }
    }


    /**
     * Creates the array if needed, then fills only empty slots, so repeated calls keep existing
     * players.
     */
    private void initSePool() {
        AppUtils.logTagged("xxxxx : init_sound_pool", "SoundManager", 2);
        if (this.sePlayers == null)
            this.sePlayers = new ExtendedPlayer[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            setupSePlayer(i);
            applySeVolume(i);
        }
    }
    /**
     * Stops and frees every effect player, then drops the array so the next playSe or wakeUp
     * rebuilds it.
     */
    private void releaseSePool() {
        AppUtils.logTagged("xxxxx : release_sound_pool", "SoundManager", 2);
        if (this.sePlayers != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                if (this.sePlayers[i] != null) {
                    if (sePlayers[i].isPlaying()) {
                        sePlayers[i].stop();
                    }
                    sePlayers[i].release();
                    this.sePlayers[i] = null;
                }

            }
            this.sePlayers = null;
        }

    }

    /**
     * Creates the music player once, with a listener that starts playback when preparation
     * finishes.
     */
    private void setupBgmPlayer() {
        AppUtils.logTagged("xxxxx : setup_player", "SoundManager", 2);
        if (this.released)
            return;
        if (this.bgmPlayer == null) {
            this.bgmPlayer = new ExtendedPlayer();
            this.bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        }
    }

    /**
     * Same duck-on-prepare and duck-off-on-completion handling as the effect players, applied to
     * the voice player.
     */
    private void setupVoicePlayer() {
        AppUtils.logTagged("xxxxx : setup_voice_player", "SoundManager", 2);
        if (this.released) {
            return;
        }
        if (voicePlayer == null) {
            voicePlayer = new ExtendedPlayer();
            voicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    if (((player instanceof ExtendedPlayer)) &&
                            (((ExtendedPlayer) player).isDucked())) {
                        SoundManager.this.setDuckState(true);
                    }
                    player.start();
                }
            });
            this.voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    if (!(player instanceof ExtendedPlayer))
                        return;
                    ExtendedPlayer extendedPlayer = (ExtendedPlayer) player;
                    if (extendedPlayer.isDucked()) {
                        SoundManager.this.setDuckState(false);
                        extendedPlayer.setDucked(false);
                    }
                }
            });
        }
    }

    /**
     * Sound must be on, and the ringer must be normal unless active is set. For example, silent
     * with active false mutes everything, while silent with active true still plays.
     */
    private boolean isAudible() {
        return (this.soundOn) && ((!this.silentMode) || (this.active));
    }

    /**
     * With a gain of 0.5 and bgmVolume of 0.75, the player is set to 0.375.
     */
    private void applyBgmVolume() {
        if (this.bgmPlayer == null) {
            return;
        }
        if (isAudible()) {
            float volume = this.bgmGain * this.bgmVolume;
            this.bgmPlayer.setVolume(volume, volume);
        } else {
            this.bgmPlayer.setVolume(0.0F, 0.0F);
            if (!soundOn) {
                // Turning sound off stops the music outright, so stopBgm clears currentBgm.
                stopBgm(true);
            }
        }
    }

    private void clearDuckState() {
        this.ducked = false;
    }

    private void refreshAllVolumes() {
        applyVoiceVolume();
        if (this.sePlayers != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                applySeVolume(i);
            }
        }
        applyBgmVolume();
    }

    /**
     * Call after a release. It clears released, restarts the stored track at once with the stored
     * loop flag, rebuilds the effect pool and drops any ducking.
     */
    public void wakeUp() {
        AppUtils.logTagged("xxxxx : wakeup_player", "SoundManager", 2);
        setReleased(false);
        String bgm = this.preferences.getString("player_cur_bgm");
        boolean loop = Boolean.parseBoolean(this.preferences.getString("player_cur_loop"));
        if (!bgm.equalsIgnoreCase("")) {
            stopBgm(true);
            // stopBgm cleared currentBgm, so it is set again here.
            saveCurrentBgm(bgm);
            playBgmFile(bgm, MODE_IMMEDIATE, loop);
        }
        initSePool();
        clearDuckState();
    }

    /**
     * Converts a percent to a fraction, so 75 becomes 0.75. The player picks it up on the next
     * tick of the update thread.
     */
    public void setBgmVolume(int volume) {
        this.bgmVolume = (volume / 100.0F);
    }

    public void saveCurrentBgm(String bgm) {
        this.preferences.putString("player_cur_bgm", bgm);
        this.currentBgm = bgm;
    }

    /**
     * Effects take the pool slots in turn. Five quick calls use slots 0, 1, 2, 3 and then 0 again,
     * which cuts off whatever slot 0 is still playing.
     */
    public void playSe(String file, boolean loop) {
        AppUtils.logTagged("xxxxx : play_se", "SoundManager", 2);
        if ((file == null) || (file.equalsIgnoreCase("")) || (this.released)) {
            return;
        }

        AppUtils.logTagged("xxxxx : play_se2", "SoundManager", 2);
        if (this.sePlayers == null) {
             initSePool();
        }
        if (this.sePlayers[this.seIndex] == null) {
            setupSePlayer(this.seIndex);
        }

        applySeVolume(this.seIndex);
        // A ducking effect stopped part-way gives no completion callback, so ducking is cleared
        // here instead.
        if (this.sePlayers[this.seIndex].isPlaying()) {
            this.sePlayers[this.seIndex].stop();
            this.sePlayers[this.seIndex].reset();
            if ((this.ducked) && (this.sePlayers[this.seIndex].isDucked()))
                setDuckState(false);
        }
        AppUtils.logTagged("xxxxx : play_se3", "SoundManager", 2);
        sePlayers[seIndex].reset();
        AssetFileDescriptor afd = null;
        try {
            String fileName = this.soundDir + "/" + file + ".ogg";
            if (preferences.getInt("/" + file + ".ogg") == 1) {
                FileInputStream is = new FileInputStream(fileName);
                this.sePlayers[this.seIndex].setDataSource(is.getFD());
                is.close();
            } else {
                afd = this.appContext.getAssets().openFd("sound/" + file + ".ogg");
                this.sePlayers[this.seIndex].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            // Effects whose names start with "se_dk_" duck the music while they play.
            if (file.startsWith("se_dk_")) {
                this.sePlayers[this.seIndex].setDucked(true);
            } else {
                this.sePlayers[this.seIndex].setDucked(false);
            }

            this.sePlayers[this.seIndex].setLooping(loop);
            this.sePlayers[this.seIndex].prepare();
        } catch (Exception ignored) {
            // Returning here skips advancing seIndex, so the next call reuses the same slot.
            return;
        } finally {
            if (afd != null) try {
                afd.close();
            } catch (Exception ignored) {
                return;
            }
        }
        this.seIndex = ((this.seIndex + 1) % POOL_SIZE);
    }

    /**
     * If a voice is already playing, the file replaces any queued voice and the update thread
     * plays it after a fade-out. The voice ducks only when ducking is true and the name starts
     * with "se_dk_".
     */
    public void playVoice(String file, boolean loop, boolean ducking) {
        synchronized (voiceLock)
        {
            AppUtils.logTagged("xxxxx : play_voice", "SoundManager", 2);
            if ((file == null) || (file.equalsIgnoreCase("")) || (this.released)) {
                return;
            }

            if (this.voicePlayer == null) {
                setupVoicePlayer();
            }
            if (this.voicePlayer.isPlaying()) {
                this.pendingVoice = file;
                return;
            }

            // Restores full gain, since a queued-voice fade leaves voiceGain at 0.
            this.voiceGain = 1.0F;
            applyVoiceVolume();
            this.voicePlayer.reset();
            AssetFileDescriptor afd = null;

            try {
                String fileName = this.soundDir + "/" + file + ".ogg";
                int downloadState = preferences.getInt("/" + file + ".ogg");
                if (downloadState == 1)
                {
                    FileInputStream is = new FileInputStream(fileName);
                    this.voicePlayer.setDataSource(is.getFD());
                    is.close();
                } else {
                    // Packaged voices live under sound/voice/, while downloaded ones share the
                    // root of soundDir with the other clips.
                    afd = appContext.getAssets().openFd("sound/voice/" + file + ".ogg");
                    this.voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }


                AppUtils.logTagged("xxxxx : play_voice ducking:" + ducking, "SoundManager", 2);
                if (ducking) {
                    if (file.startsWith("se_dk_"))
                        this.voicePlayer.setDucked(true);
                    else
                        this.voicePlayer.setDucked(false);
                } else {
                    this.voicePlayer.setDucked(false);
                }
                this.voicePlayer.setLooping(loop);
                this.voicePlayer.prepare();

            } catch (Exception ignored) {

            }
            finally {
                if (afd != null) try
                {
                    afd.close();
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * With immediate set, the music stops now. Otherwise only the fade-out flag is set, and the
     * update thread stops the music once the gain falls below 0. currentBgm is cleared in both
     * cases.
     */
    public void stopBgm(boolean immediate) {
        synchronized (bgmLock) {
            AppUtils.logTagged("xxxxx : stop_bgm", "SoundManager", 2);
            this.currentBgm = null;
            if (this.bgmPlayer == null) {
                return;
            }
            if (immediate) {
                this.bgmPlayer.stop();
                this.bgmPlayer.reset();
            } else {
                this.fadeFlags &= ~FLAG_FADE_IN;
                this.fadeFlags |= FLAG_FADE_OUT;
            }
        }
    }

    /**
     * Returns true when a track starts or a fade to a new track is queued. Returns false for null,
     * for the current name (ignoring case), or when sound is off. With sound off, the name and
     * mode are still recorded.
     */
    public boolean changeBgmFile(String file, int mode, boolean loop) {
        AppUtils.logTagged("xxxxx : chg_bgm_file", "SoundManager", 2);

        if (file == null)
            return false;
        if (file.equalsIgnoreCase(this.currentBgm)) {
            AppUtils.logTagged("xxxxx : sound_file", "SoundManager", 2);
            return false;
        }

        if (!this.soundOn) {
            stopBgm(true);
            this.currentBgm = file;
            this.bgmFadeMode = mode;
            this.bgmFadeWithLoop = loop;
            return false;
        }
        // When a non-immediate mode is given, the track being played is faded out and the new one
        // is queued. With the immediate mode, it is cut off instead.
        if ((this.bgmPlayer != null) && (this.bgmPlayer.isPlaying())) {
            AppUtils.logTagged(this.currentBgm + "->" + file, "SoundManager", 2);
            String playing = this.currentBgm;
            if ((playing != null) && (playing.equals(file))) {
                applyBgmVolume();
                return false;
            }
            if (mode != MODE_IMMEDIATE) {
                schedulePendingBgm(file, mode, loop);
                stopBgm(false);
                return true;
            }
            stopBgm(true);
        }
        this.bgmLooping = loop;
        this.fadeFlags &= ~FLAG_FADE_OUT;
        // The immediate mode starts at full gain. Any other mode starts at 0 and fades in through
        // the update thread.
        if (mode == MODE_IMMEDIATE) {
            this.bgmGain = 1.0F;
        } else {
            this.fadeFlags &= ~FLAG_FADE_OUT;
            this.fadeFlags |= FLAG_FADE_IN;
            this.bgmGain = 0.0F;
        }
        applyBgmVolume();
        playBgmFile(file, mode, loop);
        this.currentBgm = file;
        return true;

    }

    /**
     * Sets released, then frees the music player, the effect pool and the voice player. If no
     * music player exists, it returns before touching the others.
     */
    public void releaseBgmPlayer() {
        AppUtils.logTagged("xxxxx : revoke_player", "SoundManager", 2);
        setReleased(true);
        if (this.bgmPlayer == null) {
            return;
        }
        if (this.bgmPlayer.isPlaying()) {
            this.bgmPlayer.stop();
        }
        this.bgmPlayer.release();
        this.bgmPlayer = null;
        releaseSePool();
        releaseVoicePlayer();
    }

    public void setSeVolume(int volume) {
        this.seVolume = volume;
        if (this.sePlayers != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                applySeVolume(i);
            }
        }
    }

    /**
     * Changes the flag only on a real transition, checked again under duckLock. The update thread
     * turns the flag into gain changes.
     */
    public void setDuckState(boolean duck)
    {
        AppUtils.logTagged("xxxxx : get_duck_state :" + duck, "SoundManager", 2);
        if (this.ducked == duck)
            return;
        synchronized (duckLock) {
            if (this.ducked == duck)
                return;
            if (duck)
            {
                if (!this.ducked)
                    this.ducked = true;
            } else if (this.ducked) {
                this.ducked = false;
            }
        }
    }

    /**
     * Also frees the effect pool, and leaves released set.
     */
    public void releaseVoicePlayer() {
        AppUtils.logTagged("xxxxx : revoke_voice_player", "SoundManager", 2);
        setReleased(true);
        if (this.voicePlayer == null) {
            return;
        }
        if (this.voicePlayer.isPlaying()) {
            this.voicePlayer.stop();
        }
        this.voicePlayer.release();
        this.voicePlayer = null;
        releaseSePool();
    }
    /**
     * Applies voiceGain times the new percent directly, without checking isAudible.
     */
    public void setVoiceVolume(int volume) {
        this.voiceVolume = volume;
        if (this.voicePlayer != null) {
            this.voicePlayer.setVolume(this.voiceGain * (this.voiceVolume / 100.0F), this.voiceGain * (this.voiceVolume / 100.0F));
        }
    }

    /**
     * Music is not handled here. The update thread's next applyBgmVolume mutes it and stops it if
     * sound is off.
     */
    public void setSoundOn(boolean on) {
        if (this.soundOn == on) {
            return;
        }

        this.soundOn = on;
        if (this.sePlayers != null) {
            for (int i = 0; i < POOL_SIZE; i++)
                applySeVolume(i);
        }
        applyVoiceVolume();
    }


    public void stopAllSe() {
        if (this.sePlayers != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                if (this.sePlayers[i] != null) {
                    if (this.sePlayers[i].isPlaying())
                        this.sePlayers[i].stop();
                    this.sePlayers[i].reset();
                }
            }
        }
    }

    /**
     * Silent and vibrate both count as silent mode. Every other ringer mode plays normally.
     */
    public void onRingerModeChanged(int ringerMode) {
        AppUtils.logTagged("xxxxx : change_ringermode:" + ringerMode, "SoundManager", 2);
        switch ( ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                setSilentMode(true);
                break;
            default:
                setSilentMode(false);
        }

    }

    /**
     * Leaving silent mode restarts the current track with the stored mode and loop flag. The
     * levels are then refreshed unless active already kept them audible.
     */
    public void setSilentMode(boolean silent) {
        if (this.silentMode == silent) {
            return;
        }
        this.silentMode = silent;
        if (!this.silentMode) {
            String bgm = this.currentBgm;
            // stopBgm sets currentBgm to null, so changeBgmFile does not reject the saved name as
            // unchanged.
            stopBgm(true);
            changeBgmFile(bgm, this.bgmFadeMode, this.bgmFadeWithLoop);
        }
        if (!this.active)
            refreshAllVolumes();
    }

    /**
     * Must hold voiceLock, just as playVoice does, so a stop cannot interleave with loading a new
     * voice.
     */
    public void stopVoice() {
        synchronized (voiceLock) {
            if (this.voicePlayer != null) {
                this.voicePlayer.stop();
                this.voicePlayer.reset();
                // A stopped ducking voice gives no completion callback, so ducking is cleared
                // here instead.
                if ((this.ducked) && (this.voicePlayer.isDucked()))
                    setDuckState(false);
            }
        }
    }
    public void setGender(int gender) {
        AppUtils.logTagged("xxxxx : set_gender value:" + gender, "SoundManager", 2);

        this.gender = gender;
    }

    public void savePlayerLoop(boolean looping) {
        this.preferences.putString("player_cur_loop", String.valueOf(looping));
    }

    public boolean isSoundOn() {
        return this.soundOn;
    }

    /**
     * Truncates the fraction back to a percent, so 0.75 gives 75.
     */
    public int getBgmVolume() {
        return (int) (100.0F * this.bgmVolume);
    }

    public String getCurrentBgm() {
        return this.currentBgm;
    }

    /**
     * Reads the stored flag rather than asking the player.
     */
    public boolean isBgmLooping() {
        String loopSetting = this.preferences.getString("player_cur_loop");
        boolean looping = Boolean.parseBoolean(loopSetting);
        return looping;
    }

    public synchronized boolean isReleased() {
        return this.released;
    }
    public int getGender() {
        return this.gender;
    }
    public synchronized void setReleased(boolean isRelease) {
        this.released = isRelease;
    }

    public int getSeVolume() {
        return this.seVolume;
    }

    /**
     * Re-applies every volume only when the flag actually changes.
     */
    public void setActive(boolean isActive) {
        if (this.active == isActive) {
            return;
        }
        this.active = isActive;
        refreshAllVolumes();
    }

    public int getVoiceVolume() {
        return this.voiceVolume;
    }
    /**
     * With a voiceGain of 0.7 and voiceVolume of 50, the player is set to 0.35. When muted because
     * sound is off, the voice is also stopped.
     */
    public void applyVoiceVolume() {
        if (voicePlayer == null) {
            return;
        }
        if (isAudible()) {
            voicePlayer.setVolume(voiceGain * (voiceVolume / 100.0F), voiceGain * (voiceVolume / 100.0F));
        } else {
            voicePlayer.setVolume(0.0F, 0.0F);
            if (!soundOn) {
                stopVoice();
            }

        }

    }

    /**
     * Writes defaults of 75, 75 and 50 plus sound on. If sound was off, it turns it back on and
     * resumes through wakeUp.
     */
    public void restoreDefaultVolumes() {
        AppUtils.logTagged("xxxxx : setDefaultVol", "SoundManager", 2);
        if (this.preferences != null) {
            setBgmVolume(75);
            this.preferences.putInt("vol_bgm", getBgmVolume());
            setSeVolume(75);
            this.preferences.putInt("vol_se", getSeVolume());
            setVoiceVolume(50);
            this.preferences.putInt("vol_voice", getVoiceVolume());
            this.preferences.putString("player_sound_on", "1");
            if (!isSoundOn()) {
                setSoundOn(true);
                wakeUp();
            }
        }
    }

    /**
     * Picks variant a, b or c at random for gender 1 or 2. Any other gender plays nothing. The
     * clip never ducks the music.
     */
    public void playNaviVoice() {
        if (!this.soundOn) {
            return;
        }

        int i = new Random().nextInt(3);
        String str;
        if (this.gender == 1) {
            switch (i) {
                case 0:
                    str = "navi_f_0001a";
                    break;
                case 1:
                    str = "navi_f_0001b";
                    break;
                default:
                    str = "navi_f_0001c";
            }

        } else if (this.gender == 2) {
            switch (i) {
                case 0:
                    str = "navi_m_0001a";
                    break;
                case 1:
                    str = "navi_m_0001b";
                    break;
                default:
                    str = "navi_m_0001c";
            }

        } else {
            return;
        }
        playVoice(str, false, false);
    }

}
