/*
 * Callback contract that receives a notification id string when an alarm fires.
 */
package net.talveren.asdk.api.alarm;

public interface AlarmCallback {
	
	public void onAlarm(String notifyId);
	
}
