/*
 * Keeps a static list, shared across all callers, of alarms scheduled through add together with
 * their ids. cancelById cancels and drops the first match. removeById drops every match without
 * cancelling the alarm.
 */
package net.talveren.asdk.core.notifications;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.alarm.ScheduledAlarm;

/**
 * Keeps scheduled alarms registered under their notifyId so they can be cancelled by that id.
 */
public class NotificationRegistry {
	
	private static CopyOnWriteArrayList<NotificationEntry> entries = 
			new CopyOnWriteArrayList<NotificationEntry>();
	
	private NotificationRegistry() {}
	
    /**
     * The copy-on-write list iterates over a snapshot, so removing inside the loop throws no
     * ConcurrentModificationException.
     */
    public static void removeById(Integer notifyId) {
        for (NotificationEntry e : entries) {
            if (e.notifyId.equals(notifyId)) {
                entries.remove(e);
            }
        }
    }
    
    /**
     * Returns false without scheduling when notifyId is absent, and returns false without
     * registering when schedule fails. The value's toString must parse as an int, or
     * Integer.valueOf throws NumberFormatException.
     */
    public static boolean add(Map<String, Object> params) {
    	if (!params.containsKey("notifyId")) {
    		return false;
    	}
    	Integer notifyId = Integer.valueOf(params.get("notifyId").toString());
    	ScheduledAlarm alarm = new ScheduledAlarm();
    	if (!alarm.schedule(params)) {
    		return false;
    	}
    	
    	NotificationEntry entry = new NotificationEntry();
    	entry.alarm = alarm;
    	entry.notifyId = notifyId;
    	entries.add(entry);
    	return true;
    }
    
    public static boolean cancelById(Integer notifyId) {
        for (NotificationEntry e : entries) {
            if (e.notifyId.equals(notifyId)) {
            	e.alarm.cancel();
                entries.remove(e);
                return true;
            }
        }
        return false;
    }
}
