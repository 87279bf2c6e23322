package net.talveren.asdk.api.notifications.locale;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.talveren.asdk.core.ResourceIds;

/**
 * Keeps the SDK's notification channel "general" in place, named in the current language.
 */
public final class LocaleNotificationUpdater {
    /**
     * Notifications posted for the SDK must name this id; a different id makes a separate channel.
     */
    public static final String CHANNEL_ID = "general";

    private LocaleNotificationUpdater() {
    }

    public static void update(Context context) {
        update(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Creates the channel, or renames it when the language has changed since; its importance and
     * the user's choices stay as they are. Devices before Android 8.0 have no channels.
     */
    public static void update(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String name = context.getString(ResourceIds.getStringId("gree_notification_channel_general"));
        // Calling again with the same id changes only the name, so this can run on every start and
        // after every locale change.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_DEFAULT));
    }
}
