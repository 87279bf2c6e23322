/*
 * Checks the push notification settings screen. A click on on or off writes push_notification_on
 * to the PreferenceStore. Through GCMRegistrar, it also makes a registration intent reach
 * GCMIntentService, which the test reads from the application's queue of started services. On, off
 * and reopen run as one sequence, because each step depends on the preference kept by the one
 * before.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push notification settings screen the menu's push_notification link opens
 * (SettingNotificationActivity), with the push client stand-in (GCMRegistrar).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingNotificationActivityTest {

    /**
     * The next intent the push client handed to the app's GCMIntentService.
     */
    private static Intent nextPushIntent() {
        // getNextStartedService removes the intent it returns, so each call sees a given service
        // start only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // Registering and unregistering both arrive with the same REGISTRATION action. The extras
        // tell them apart: registration_id for on and unregistered for off.
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", intent.getAction());
        return intent;
    }

    @Test
    public void pushOnRegistersOffUnregistersAndTheChoiceIsKept() {
        PreferenceStore preferences = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // The choice starts at off so that the first click on on is a real change.
        preferences.putString("push_notification_on", "0");
        SettingNotificationActivity activity = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();

        activity.findViewById(R.id.menu_push_on).performClick();
        assertEquals("1", preferences.getString("push_notification_on"));
        assertNotNull(nextPushIntent().getStringExtra("registration_id"));
        // Already on: no second registration.
        activity.findViewById(R.id.menu_push_on).performClick();
        // An empty queue shows that the second click sent no intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        activity.findViewById(R.id.menu_push_off).performClick();
        assertEquals("0", preferences.getString("push_notification_on"));
        assertNotNull(nextPushIntent().getStringExtra("unregistered"));

        // Opened again, the screen shows the kept choice (white text on the chosen button).
        activity = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
        // A fresh activity reads the stored 0, so off is shown as chosen in white and on in black.
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.menu_push_off)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((Button) activity.findViewById(R.id.menu_push_on)).getCurrentTextColor());
    }
}
