/*
 * Pairs a scheduled alarm with the notification id used to find it.
 */
package net.talveren.asdk.core.notifications;

import net.talveren.asdk.api.alarm.ScheduledAlarm;

class NotificationEntry {
	public ScheduledAlarm alarm;
	public Integer notifyId;

	public NotificationEntry() {}
}
