package net.talveren.asdk.api.webviewapp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.session.ConfigStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Sound files the game has downloaded, in the folder the assetsSoundsPath setting names, and the
 * media players the screen makes for them (Robolectric's, one minute long).
 */
final class Sound {

    /**
     * Copy-on-write because the create listener can add players from the screen's sound threads
     * while the test reads the list.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    static Sound install(String... names) {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds");
        folder.mkdirs();
        try {
            for (String name : names) {
                // Empty files are enough, because the media info provider below supplies the
                // length.
                new File(folder, name + ".m4a").createNewFile();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ConfigStore.put("assetsSoundsPath", folder.getPath() + "/");
        // Every source reports 60000 ms long with no delay, so any sound can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Sound sound = new Sound();
        // Robolectric keeps a single create listener, so the last install gets the players made
        // after it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound.players.add(shadow));
        return sound;
    }

    /**
     * @return the player made last
     */
    ShadowMediaPlayer last() {
        // Throws if no player has been made yet. Use state() when that can happen.
        return players.get(players.size() - 1);
    }

    /**
     * @return the state of the player made last, or null before any
     */
    ShadowMediaPlayer.State state() {
        return players.isEmpty() ? null : last().getState();
    }
}
