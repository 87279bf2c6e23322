/*
 * Turns alarm broadcasts into posted notifications. The action is filtered by substring, then the
 * title, message and ticker text are read from intent extras. The tap target is chosen as the
 * app's own task from the recent-tasks list, falling back to the package launch intent. The
 * notification is posted under the extra's id, which is then dropped from NotificationRegistry.
 */
package net.talveren.asdk.api.alarm;

import java.util.List;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import net.talveren.asdk.api.notifications.locale.LocaleNotificationUpdater;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.notifications.NotificationRegistry;

public class ScheduledNotificationEternalReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduledNotificationEternalReceiver.class.getName();
    /**
     * Cap on how many recent tasks are scanned for this app's task.
     */
    protected static final int MAX_RECENT_TASKS = 50;
	@Override
	public void onReceive(Context context, Intent intent) {
        // Substring match, so any action containing this text is handled.
        if(intent.getAction().contains("net.talveren.asdk.api.alarm")) {
            // A missing extra yields 0, so such notifications all share id 0 and replace each
            // other.
            Integer notifyId = intent.getIntExtra("notifyId",0);
            Logger.debug(TAG,"-----------Receiving Broadcast for Notification------- with id:"+notifyId);
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called before the builder below, which posts on
            // LocaleNotificationUpdater.CHANNEL_ID.
            LocaleNotificationUpdater.update(context, notifyManager);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            String barMessage = intent.getStringExtra("barMessage");
            Intent popupIntent = null;
            PackageManager pm = context.getPackageManager();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(MAX_RECENT_TASKS, 0);
            // Reuse the app's existing task if it is among the recent ones
            for (ActivityManager.RecentTaskInfo info : tasks) {
              // The first match in list order wins.
              if (info.baseIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                popupIntent = info.baseIntent;
                break;
              }
            }
            if (popupIntent == null) {
              popupIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means equal intents reuse one PendingIntent
            // whose extras are overwritten; FLAG_IMMUTABLE satisfies the mutability flag Android
            // 12+ requires.
            PendingIntent myPi = PendingIntent.getActivity(context, 0, popupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, LocaleNotificationUpdater.CHANNEL_ID)
                        .setSmallIcon(ResourceIds.getDrawableId("gree_notification_logo"))
                        .setContentTitle(title)
                        .setContentText(message);
            notifyBuilder.setTicker(barMessage);
            notifyBuilder.setContentIntent(myPi);
            // Posting with an id already shown replaces that notification.
            notifyManager.notify(notifyId, notifyBuilder.build());
            NotificationRegistry.removeById(notifyId);
        }
	}
}
