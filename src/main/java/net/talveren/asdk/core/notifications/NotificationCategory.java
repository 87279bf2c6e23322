package net.talveren.asdk.core.notifications;

import android.content.Context;

import net.talveren.asdk.core.binding.Inject;

/**
 * Reacts to the dashboard being opened from a notification. The dashboard lists the user's
 * notifications, so the unread counts held for the badges count as seen and are cleared; the next
 * NotificationCenter.refresh brings the platform's counts back.
 */
public class NotificationCategory {
    private final NotificationCenter notifications;

    @Inject
    public NotificationCategory(NotificationCenter notifications) {
        this.notifications = notifications;
    }

    /**
     * @param context the application context of the opening activity; clearing the counts does not
     *        need it
     */
    public void onDashboardOpen(Context context) {
        // Clears every category, not only the one the notification was about, and tells the
        // center's listeners at once.
        notifications.reset();
    }
}
