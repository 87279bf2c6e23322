/*
 * Checks the opening movie screen under Robolectric. Each test builds the activity through open
 * with a chosen intent. It then drives the screen by a tap, a Back key or the video's completion
 * listener. The outcome is read from the application's shadow, which queues the intents the
 * activity starts, and from isFinishing. Two extras matter: notification is passed on to the next
 * screen, and next names where to go, with none meaning that nothing should start.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The opening movie: it plays the packaged movie; a tap, Back or its end goes where "next" says.
 */
@RunWith(RobolectricTestRunner.class)
public class OpningMovieActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapSkipsTheMovieToTheStartScreen() throws Exception {
        OpningMovieActivity movie = open(new Intent().putExtra("notification", "お知らせ"));
        VideoView video = movie.findViewById(R.id.video);
        // The last segment of the video path is parsed as a raw resource id, so the path must end
        // in the numeric id of the packaged movie.
        int id = Integer.parseInt(Uri.parse(shadowOf(video).getVideoPath()).getLastPathSegment());
        assertNotNull(app.getResources().openRawResource(id));
        assertEquals("opening", app.getResources().getResourceEntryName(id));

        // The prepared callback is fired by hand before the tap, so the tap reaches a movie that
        // counts as ready.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at the point (100, 300), so lifting the finger alone is
        // expected to skip.
        movie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("お知らせ", next.getStringExtra("notification"));
        assertTrue(movie.isFinishing());
    }

    @Test
    public void backClosesAMovieOpenedFromTheGame() {
        OpningMovieActivity movie = open(new Intent().putExtra("next", "none"));

        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(movie.isFinishing());
        // With next set to none, Back must finish the screen and queue no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oneBackPressOpensTheStartScreenOnce() {
        OpningMovieActivity movie = open(new Intent());

        // A press of Back is a key down and a key up.
        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This second read finds the queue empty, which shows that the key up did not start
        // StartActivity a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endOfTheMovieOpensTheNamedScreen() {
        OpningMovieActivity movie = open(new Intent().putExtra("next", "AuthActivity"));

        // Firing the completion listener plays the part of the movie ending, and the class named
        // by the next extra decides the screen.
        shadowOf((VideoView) movie.findViewById(R.id.video)).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static OpningMovieActivity open(Intent intent) {
        // setup runs create, start and resume, so the video view and its listeners exist by the
        // time the tests read them.
        return Robolectric.buildActivity(OpningMovieActivity.class, intent).setup().get();
    }
}
