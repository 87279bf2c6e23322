package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.talveren.stub.GameServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device token call the splash screen sends through HttpRequestTask (a GET) when the app is
 * opened from a notification; the push registration's POST is in GCMIntentServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
    }

    @Test
    public void splashTellsTheServerItWasOpenedFromANotification() {
        // The "notification" and "id" extras mark an opening from a notification; id 3 is sent
        // back to the server as type=3.
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("notification", "n").putExtra("id", 3)).setup();
        // Main-looper time moves on 1.7 s so the splash screen goes on to AuthActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));

        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The GET is sent in the background, so it is waited for; the check is on membership, not
        // on order.
        Wait.until(() -> GameServer.deviceTokenCalls.contains("from_gcm open_id=1001&type=3"));
    }
}
