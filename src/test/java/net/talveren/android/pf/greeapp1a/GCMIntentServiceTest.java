package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import net.talveren.stub.GameServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the game screen registers with the push client stand-in at start; the app's push service
 * posts the registration to the server and shows a message as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test begins from NewProcess.start(), so the server's recorded calls and the stored
        // preferences seen below come from this test alone.
        NewProcess.start();
    }

    @Test
    public void gameScreenRegistersAndTheServerGetsTheId() {
        WebViewAppDraActivityTest.open();
        // Registration only starts the push service; the id is posted once runService runs it with
        // the intent that was started.
        runService();

        // The POST is sent off the main thread, so the test waits for it rather than asserting at
        // once.
        Wait.until(() -> !GameServer.deviceTokenCalls.isEmpty());
        // The expected call carries the id the registrar now holds, so the value the service
        // received must be the one that was stored.
        assertEquals("registid regist_id=" + GCMRegistrar.getRegistrationId(app) + "&open_id=1001",
                GameServer.deviceTokenCalls.get(0));
    }

    @Test
    public void pushMessageIsShownAndOpensTheApp() throws Exception {
        // The push setting is turned on first so that the message is shown as a notification.
        PreferenceStore.getInstance(app).putString("push_notification_on", "1");
        // The message reaches the receiver the manifest declares for it.
        new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "イベント開始"));
        // The receiver only starts the service; this runs it with the same intent, message extra
        // included.
        runService();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("イベント開始", shadowOf(notification).getContentText());
        // Sending the content intent stands for the user's tap, which must reopen the app at the
        // splash screen with the message as its "notification" extra.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("イベント開始", opened.getStringExtra("notification"));
    }

    /**
     * Runs the app's push service with the intent handed to it, as the system would.
     */
    private void runService() {
        // This takes the recorded start off the queue; if nothing was started it is null and the
        // next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for the service's first start.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }
}
