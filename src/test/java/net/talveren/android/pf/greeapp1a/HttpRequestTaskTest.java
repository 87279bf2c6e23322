package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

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
 * The device token calls sent through HttpRequestTask: the splash screen's GET when the app is
 * opened from a notification, and the push registration's POST.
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
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("notification", "n").putExtra("id", 3)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));

        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Wait.until(() -> GameServer.deviceTokenCalls.contains("from_gcm open_id=1001&type=3"));
    }

    @Test
    public void registrationPostsTheIdWithTheUser() {
        GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        Wait.until(() -> !GameServer.deviceTokenCalls.isEmpty());
        assertEquals("registid regist_id=" + GCMRegistrar.getRegistrationId(app) + "&open_id=1001", GameServer.deviceTokenCalls.get(0));
    }
}
