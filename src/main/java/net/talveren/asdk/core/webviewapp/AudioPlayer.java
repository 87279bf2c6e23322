/*
 * Wraps one MediaPlayer, loaded from an app resource or from a file path, and drives it through
 * sendEvent, which start, pause, resume, fadeIn, fadeOut, setVolumes and stop all route to. The
 * class keeps its own left and right volumes so fades can step from the current level. fadeIn
 * climbs toward the limits from setMaxVolumes, and fadeOut steps down to zero, sleeping on the
 * calling thread between steps. After stop the player is released and set to null, and every later
 * playback call returns at once.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

import net.talveren.asdk.core.Logger;

public class AudioPlayer {
    public static final float DEFAULT_VOLUME = 1.0f;
    public static final float MAX_VOLUME = DEFAULT_VOLUME;
    public static final float MIN_VOLUME = 0.0f;
    /**
     * Loop count meaning endless playback; start hands it to MediaPlayer looping instead of
     * counting completions.
     */
    public static final int LOOP_FOREVER = -1;

    public static final float ZERO_VOLUME = MIN_VOLUME;
    public static final float ZERO_FADE = MIN_VOLUME;

    /**
     * Event codes accepted by sendEvent; any other value is only logged.
     */
    private static final int EVENT_START = 1;
    private static final int EVENT_STOP = 2;
    private static final int EVENT_FADE_IN = 3;
    private static final int EVENT_FADE_OUT = 4;
    private static final int EVENT_SET_VOLUME = 5;
    private static final int EVENT_PAUSE = 6;
    private static final int EVENT_RESUME = 7;

    /**
     * Pause between fade steps. Each step moves by volume / (duration / 0.1), so a 2-second fade
     * takes about 20 steps.
     */
    private static final int FADE_STEP_MS = 100;

    private MediaPlayer player = null;

    /**
     * A new MediaPlayer plays at full volume, so the tracked volumes start there too.
     */
    private float rightVolume = DEFAULT_VOLUME;
    private float leftVolume = DEFAULT_VOLUME;
    /**
     * Targets for fadeIn, set by setMaxVolumes; setVolumes is not limited by them.
     */
    private float maxRightVolume = 1.0f;
    private float maxLeftVolume = 1.0f;
    /**
     * The default is LOOP_FOREVER, so start() loops unless setLoopCount is called first.
     */
    private int loopCount = LOOP_FOREVER;
    /**
     * Completed plays counted by the completion listener that start installs; compared against
     * loopCount to choose between replaying and stopping.
     */
    private int playCount = 0;
    /**
     * Fade durations are in seconds, since the step math divides them by FADE_STEP_MS / 1000.
     */
    private float fadeInDuration = 0.0f;
    private float fadeOutDuration = 0.0f;

    private String source = null;

    private void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public MediaPlayer getPlayer() {
        return this.player;
    }

    private void setSource(String fileName) {
        this.source = fileName;
    }

    private void setRightVolume(float volume) {
        this.rightVolume = volume;
    }

    private void setLeftVolume(float volume) {
        this.leftVolume = volume;
    }

    private int getLoopCount() {
        return this.loopCount;
    }

    private float getFadeOutDuration() {
        return this.fadeOutDuration;
    }

    private float getFadeInDuration() {
        return this.fadeInDuration;
    }

    private void incrementPlayCount() {
        this.playCount++;
    }

    private int getPlayCount() {
        return this.playCount;
    }

    private float getMaxLeftVolume() {
        return this.maxLeftVolume;
    }

    private float getMaxRightVolume() {
        return this.maxRightVolume;
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be loaded; then no player is
     * attached and every playback call does nothing.
     */
    public AudioPlayer(Context context, int resId, String fileName) {
        MediaPlayer newPlayer = MediaPlayer.create(context, resId);
        if ( newPlayer != null ) {
            attachPlayer(newPlayer, fileName);
        }
    }

    /**
     * The path is filePath, fileName and fileExtension joined with no separator, so filePath must
     * end with a separator and fileExtension must include its dot. prepare() runs synchronously;
     * on IOException no player is attached.
     */
    public AudioPlayer(Context context, String filePath, String fileName, String fileExtension) {
        MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(filePath + fileName + fileExtension);
            newPlayer.prepare();
            attachPlayer(newPlayer, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The error listener returns false, so MediaPlayer treats the error as unhandled and then
     * calls the completion listener if start set one.
     */
    private void attachPlayer(MediaPlayer newPlayer, String source) {
        setPlayer(newPlayer);
        setSource(source);
        newPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug("WVA_MP", "Media Player Error: " + what);
                return false;
            }
        });
    }

    public void setFadeInDuration(float duration) {
        this.fadeInDuration = duration;
    }

    public void setFadeOutDuration(float duration) {
        this.fadeOutDuration = duration;
    }

    /**
     * Both volumes are stored before EVENT_SET_VOLUME applies them together; they are not clamped
     * to MIN_VOLUME..MAX_VOLUME here.
     */
    public void setVolumes(float left, float right) {
        setRightVolume(right);
        setLeftVolume(left);
        sendEvent(EVENT_SET_VOLUME);
    }

    public void setMaxVolumes(float left, float right) {
        this.maxLeftVolume = left;
        this.maxRightVolume = right;
    }

    public void sendEvent(int msg) {
        MediaPlayer mediaPlayer = getPlayer();
        if ( mediaPlayer == null ) {
            return;
        }

        // START and RESUME both call MediaPlayer.start, which continues from the paused position.
        if ( msg == EVENT_START || msg == EVENT_RESUME ) {
            mediaPlayer.start();
        } else if ( msg == EVENT_SET_VOLUME ) {
            mediaPlayer.setVolume(getLeftVolume(), getRightVolume());
        } else if ( msg == EVENT_FADE_OUT ) {
            // Fades act only on a playing player; otherwise the stored volumes stay as they were.
            if ( ! mediaPlayer.isPlaying() ) {
                return;
            }
            // With right volume 1.0 and fadeOutDuration 0.5, the divisor is 0.5 / 0.1 = 5, so each
            // step lowers it by 0.2 and it reaches zero after about five steps, float rounding
            // possibly adding one.
            float rightVolumeDecreaseAmountPerStep = getRightVolume() / (getFadeOutDuration() / (FADE_STEP_MS / 1000f));
            float leftVolumeDecreaseAmountPerStep = getLeftVolume() / (getFadeOutDuration() / (FADE_STEP_MS / 1000f));
            while ( true ) {
                float fadedRightVolume = getRightVolume() - rightVolumeDecreaseAmountPerStep;
                float fadedLeftVolume = getLeftVolume() - leftVolumeDecreaseAmountPerStep;

                // Clamping at ZERO_VOLUME makes both channels end at exactly zero, which the exit
                // test below needs.
                if ( fadedRightVolume > 0.0f ) {
                    setRightVolume(fadedRightVolume);
                } else {
                    setRightVolume(ZERO_VOLUME);
                }
                if ( fadedLeftVolume > 0.0f ) {
                    setLeftVolume(fadedLeftVolume);
                } else {
                    setLeftVolume(ZERO_VOLUME);
                }
                this.player.setVolume(getLeftVolume(), getRightVolume());

                if ( getLeftVolume() <= ZERO_VOLUME && getRightVolume() <= ZERO_VOLUME ) {
                    break;
                }

                // The sleep blocks whichever thread called fadeOut, so the call returns only after
                // the fade ends. An interrupt is printed and the loop keeps going.
                try {
                    Thread.sleep(FADE_STEP_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if ( msg == EVENT_FADE_IN ) {
            if ( ! mediaPlayer.isPlaying() ) {
                return;
            }
            // Each step adds max / (fadeInDuration / 0.1) to the current volume. From 0.2 toward a
            // max of 1.0 over 1 s, it adds 0.1 per step and reaches the max after about eight
            // steps.
            float maxRightVolume = getMaxRightVolume();
            float maxLeftVolume = getMaxLeftVolume();
            float rightVolumeIncreaseAmountPerStep = maxRightVolume / (getFadeInDuration() / (FADE_STEP_MS / 1000f));
            float leftVolumeIncreaseAmountPerStep = maxLeftVolume / (getFadeInDuration() / (FADE_STEP_MS / 1000f));

            while(true) {
                float fadedRightVolume = getRightVolume() + rightVolumeIncreaseAmountPerStep;
                float fadedLeftVolume = getLeftVolume() + leftVolumeIncreaseAmountPerStep;
                // Clamping at the max lets the exit test below be met exactly.
                if ( fadedRightVolume < getMaxRightVolume() ) {
                    setRightVolume(fadedRightVolume);
                } else {
                    setRightVolume(getMaxRightVolume());
                }
                if ( fadedLeftVolume < getMaxLeftVolume() ) {
                    setLeftVolume(fadedLeftVolume);
                } else {
                    setLeftVolume(getMaxLeftVolume());
                }
                this.player.setVolume(getLeftVolume(), getRightVolume());

                if ( getLeftVolume() >= getMaxLeftVolume() && getRightVolume() >= getMaxRightVolume() ) {
                    break;
                }
                try {
                    Thread.sleep(FADE_STEP_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (msg == EVENT_PAUSE) {
            mediaPlayer.pause();
        } else if (msg == EVENT_STOP) {
            // Releasing frees the native player, and nulling the field makes later sendEvent and
            // start calls return early, so this object cannot play again.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                this.player = null;
            }
        } else {
            Logger.debug("WVA_MP", "Error: unknown event, msg:" + msg);
        }
    }

    /**
     * With LOOP_FOREVER, MediaPlayer loops by itself. Otherwise a completion listener replays from
     * position 0 until playCount reaches loopCount, then stops and releases. For loopCount 3,
     * completions 1 and 2 replay and completion 3 stops, giving three plays.
     */
    public void start() {
        MediaPlayer mediaPlayer = getPlayer();
        if ( mediaPlayer == null ) {
            return;
        }

        if ( AudioPlayer.LOOP_FOREVER == getLoopCount() ) {
            mediaPlayer.setLooping(true);
        } else {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    incrementPlayCount();
                    if ( getLoopCount() <= getPlayCount() ) {
                        stop();
                    } else {
                        mp.seekTo(0);
                        mp.start();
                    }
                }
            });
        }
        sendEvent(EVENT_START);
    }

    public void pause() {
        sendEvent(EVENT_PAUSE);
    }

    public void resume() {
        sendEvent(EVENT_RESUME);
    }

    public String getSource() {
        return this.source;
    }
    /**
     * start reads this to choose the looping mode, and the completion listener reads it again on
     * each completion.
     */
    public void setLoopCount(int count) {
        this.loopCount = count;
    }


    public void fadeIn() {
        sendEvent(EVENT_FADE_IN);
    }


    /**
     * Stops and releases at once, with no fade; call fadeOut first to fade.
     */
    public void stop() {
        sendEvent(EVENT_STOP);
    }


    public void fadeOut() {
        sendEvent(EVENT_FADE_OUT);
    }


    public float getRightVolume() {
        return this.rightVolume;
    }


    public float getLeftVolume() {
        return this.leftVolume;
    }
}
