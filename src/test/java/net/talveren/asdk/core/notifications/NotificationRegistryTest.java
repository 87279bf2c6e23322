/*
 * Robolectric tests for local notifications. NotificationRegistry.add schedules an alarm,
 * cancelById removes it, and the alarm's receiver posts the notification. minutesPass moves the
 * alarms forward by hand: it runs the manifest's receivers for each alarm that falls due. Each
 * test turns local notifications on first and off again afterwards.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.api.ApiSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications: scheduled through NotificationRegistry, shown by
 * ScheduledNotificationEternalReceiver when the alarm goes off.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRegistryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The NotificationManager whose shadow lets the tests read back posted notifications by id.
     */
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void enableLocalNotifications() {
        // add returns false while local notifications are disabled, as the last test shows, so
        // each test starts with them enabled.
        ApiSettings.setLocalNotificationDisabled(false);
    }

    @After
    public void restoreSettings() {
        // Turns local notifications off after every test, whatever the test set.
        ApiSettings.setLocalNotificationDisabled(true);
    }

    /**
     * notifyId becomes the id of the posted notification. The interval must fall within the two
     * minutes that minutesPass(2) covers, or no alarm would fire in the tests.
     */
    private static Map<String, Object> params(int notifyId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("notifyId", notifyId);
        params.put("interval", 60);
        params.put("title", "スタミナ回復");
        params.put("message", "スタミナが全回復しました");
        params.put("barMessage", "スタミナ回復");
        return params;
    }

    /**
     * Plays the system as the minutes pass: each alarm due by then has its broadcast delivered to
     * the receivers the manifest declares for it.
     */
    private void minutesPass(int minutes) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The window ends at now plus the given minutes in milliseconds; 2 gives now + 120000.
        // Alarms already past are included too.
        long end = System.currentTimeMillis() + minutes * 60000L;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= end) {
                // The broadcast the alarm would send, read from the shadow of its PendingIntent.
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                // Each matching receiver is built through its no-argument constructor and called
                // on this thread. The notification is therefore posted before minutesPass returns.
                for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                            .newInstance()).onReceive(context, intent);
                }
            }
        }
    }

    @Test
    public void alarmShowsTheNotificationOnTheGeneralChannel() throws Exception {
        // add returns true once the alarm is scheduled.
        assertTrue(NotificationRegistry.add(params(7)));
        minutesPass(2);

        // The notifyId 7 from params is the id the notification is posted under.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("general", shown.getChannelId());
        assertEquals("スタミナ回復", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("スタミナが全回復しました", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("スタミナ回復", shown.tickerText.toString());
        // The general channel carries a display name as well as an id.
        assertEquals("お知らせ", notifications.getNotificationChannel("general").getName().toString());
        // Shown, so no longer registered: there is nothing left to cancel.
        assertFalse(NotificationRegistry.cancelById(7));
    }

    @Test
    public void cancelledAlarmDoesNotFire() throws Exception {
        assertTrue(NotificationRegistry.add(params(8)));
        // The cancelled alarm is gone from the scheduled list, so minutesPass finds nothing to
        // deliver.
        assertTrue(NotificationRegistry.cancelById(8));
        minutesPass(2);
        assertNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void nothingIsScheduledWhileLocalNotificationsAreDisabled() throws Exception {
        ApiSettings.setLocalNotificationDisabled(true);
        // With the setting off, add refuses and schedules nothing.
        assertFalse(NotificationRegistry.add(params(9)));
        minutesPass(2);
        assertNull(shadowOf(notifications).getNotification(9));
    }
}
