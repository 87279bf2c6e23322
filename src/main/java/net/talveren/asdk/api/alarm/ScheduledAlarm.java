package net.talveren.asdk.api.alarm;

import java.util.Map;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.api.ApiSettings;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;

/**
 * One local notification armed in AlarmManager. When the alarm goes off, its broadcast reaches
 * ScheduledNotificationEternalReceiver, which posts the notification.
 */
public class ScheduledAlarm {
    private static final String TAG = ScheduledAlarm.class.getName();

    /**
     * Holds the "net.talveren.asdk.api.alarm" prefix, the only one the receiver handles.
     */
    public static final String ACTION = "net.talveren.asdk.api.alarm.NOTIFY";

    /**
     * Only the last alarm scheduled through this object is kept, so cancel stops that one alone.
     */
    private PendingIntent pendingIntent;

    /**
     * Arms the alarm. Scheduling again under the same notifyId replaces the earlier alarm.
     *
     * @param params "notifyId" (an integer), "interval" (seconds from now until the notification
     *        shows), "title", "message" and "barMessage" (the ticker text)
     * @return false when the application has local notifications disabled
     *         (ApiSettings.setLocalNotificationDisabled), or "interval" is missing or not a whole
     *         number
     */
    public boolean schedule(Map<String, Object> params) {
        if (ApiSettings.isLocalNotificationDisabled()) {
            Logger.debug(TAG, "local notifications are disabled");
            return false;
        }
        // A missing "interval" returns false before anything is armed.
        if (!params.containsKey("interval")) {
            return false;
        }
        long intervalMillis;
        try {
            // Example: "interval" 60 gives 60000 ms; "1.5" fails to parse and returns false. Zero
            // or a negative value gives a time already past, which AlarmManager fires at once.
            intervalMillis = Long.parseLong(params.get("interval").toString()) * 1000L;
        } catch (NumberFormatException e) {
            Logger.debug(TAG, e);
            return false;
        }
        // Read after the interval checks: a missing "notifyId" throws NullPointerException and a
        // non-integer throws NumberFormatException, rather than returning false.
        int notifyId = Integer.parseInt(params.get("notifyId").toString());

        Context context = Core.getInstance().getContext();
        Intent intent = new Intent(ACTION);
        // The explicit class means only that receiver gets the broadcast.
        intent.setClass(context, ScheduledNotificationEternalReceiver.class);
        intent.putExtra("notifyId", notifyId);
        intent.putExtra("title", stringParam(params, "title"));
        intent.putExtra("message", stringParam(params, "message"));
        intent.putExtra("barMessage", stringParam(params, "barMessage"));
        // The notifyId is the request code, so alarms with different ids keep their own intents.
        pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP counts wall-clock time and wakes the device. set() may be delivered late on
        // newer Android versions.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis,
                pendingIntent);
        return true;
    }

    /**
     * Does nothing when the alarm was never armed.
     */
    public void cancel() {
        if (pendingIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) Core.getInstance().getContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Also cancels the PendingIntent itself, so nothing holding it can still send it.
        pendingIntent.cancel();
        pendingIntent = null;
    }

    private static String stringParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }
}
