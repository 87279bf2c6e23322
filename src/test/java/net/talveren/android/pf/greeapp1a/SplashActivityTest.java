/*
 * Checks the splash screen's timing under Robolectric: how long the fade runs and when
 * AuthActivity starts by itself. It also checks that a tap on a screen opened from a notification
 * starts AuthActivity sooner and sends the game server a request. The server is started before
 * each test so that this request can be seen. nextStarted advances the main looper in 10 ms steps,
 * so the time to the start can be measured.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.time.Duration;

import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The splash screen and the way on to the auth gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void imageFadesThenAuthOpensAfter1700ms() {
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Animation fade = splash.findViewById(R.id.splash_imageview).getAnimation();
        // The fade lasts 1666 ms, a little under the 1700 ms wait for AuthActivity.
        assertEquals(1666, fade.computeDurationHint());
        Intent auth = nextStarted();
        // The measured delay may be up to 30 ms off 1700, which allows for the 10 ms steps of
        // nextStarted.
        assertEquals(1700, SystemClock.uptimeMillis() - created, 30);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tapFromNotificationOpensAuthAfter350msAndPingsTheGameServer() {
        // The signed-in id 1001 and the id extra 3 reappear in the request checked below, as
        // open_id=1001 and type=3.
        SignedIn.as("1001", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notification", "新しいお知らせ").putExtra("id", 3);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        long now = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        long tapped = SystemClock.uptimeMillis();
        Intent auth = nextStarted();
        // With the tap, the wait drops to 350 ms, within 15 ms.
        assertEquals(350, SystemClock.uptimeMillis() - tapped, 15);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("新しいお知らせ", auth.getStringExtra("notification"));
        // The request is waited for, not read at once, since it can come after the activity
        // starts.
        Wait.until(() -> StandInServer.requests().contains(
                "GET game-server.example/agk/web/devicetoken/from_gcm.php?open_id=1001&type=3"));
    }

    /**
     * Lets time pass on the main looper, 10 ms at a time, until an activity is started.
     */
    private static Intent nextStarted() {
        Intent next;
        // getNextStartedActivity removes what it returns, so the loop ends holding the first
        // started activity; it never ends if nothing starts.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return next;
    }
}
