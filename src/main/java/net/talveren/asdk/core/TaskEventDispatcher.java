package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.talveren.asdk.api.EventCounter;

/**
 * Class for dispatching events
 */
public class TaskEventDispatcher {

	public static final int MAX_COUNT = 1000;
	private static final String logTag = "TaskEventDispatcher";

	/**
	 * Weak keys let a listener that nobody else references be dropped without unregistering; the
	 * value records whether it is limited.
	 */
	private WeakHashMap<EventCounter.EventListener, Boolean> listeners = new WeakHashMap<EventCounter.EventListener, Boolean>();

	/**
	 * <P>
	 * Whether both event counts for these params are below MAX_COUNT.
	 * </P>
	 * 
	 * @param params
	 * @return true if both counts are below MAX_COUNT
	 */
	public static boolean isWithinLimits(Map<String, Object> params) {
		// Both counts must stay below 1000; reaching it on either type stops limited listeners.
		return EventCounter.countByClassType(params) < MAX_COUNT
		    && EventCounter.countByEventType(params) < MAX_COUNT;
	}

	/**
	 * <P>
	 * Method that sends event parameters to the event listeners
	 * </P>
	 * 
	 * @param classType
	 * @param eventType
	 * @param instance
	 * @param params
	 */
	public void dispatchEvent(int classType, int eventType, Object instance,
	    Map<String, Object> params) {

		if (params == null) {
			// A fresh map is created for null; a map passed in is changed in place by the puts
			// below.
			params = new HashMap<String, Object>();
		}
		// These keys overwrite any caller entries of the same names.
		params.put("classType", classType);
		params.put("eventType", eventType);
		params.put("instance", instance);

		Logger.debug(logTag, "Trying to send event class:" + classType + " event:" + eventType
		    + " params" + params);
		synchronized (listeners) {
			for (EventCounter.EventListener listener : listeners.keySet()) {
				if (listener != null) {
					// Unboxing is safe here since registerEventListener only stores primitive
					// booleans.
					boolean limited = listeners.get(listener);
					// Limited listeners stop receiving events once the counts reach MAX_COUNT
					if (isWithinLimits(params) || !limited) {
						// Runs while holding the listeners lock, so a listener that registers or
						// unregisters from another thread waits until dispatch ends.
						listener.onEvent(params);
					}
				}
			}
		}
	}

	/**
	 * <P>
	 * Remove/unregister a particular event listener from the
	 * {@link net.talveren.asdk.core.TaskEventDispatcher}
	 * </P>
	 * 
	 * @param listener
	 */
	public void unregisterEventListener(EventCounter.EventListener listener) {
		Logger.debug(logTag, "unRegisterEventListener " + listener);
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * <P>
	 * Add/register an event listener into the {@link net.talveren.asdk.core.TaskEventDispatcher}
	 * </P>
	 * 
	 * @param listener
	 * @param limited whether the listener is skipped once the event counts reach MAX_COUNT
	 */
	public void registerEventListener(EventCounter.EventListener listener, boolean limited) {
		Logger.debug(logTag, "registerEventListener " + listener);
		synchronized (listeners) {
			// Registering the same listener again only updates its limited flag.
			listeners.put(listener, limited);
		}
	}
}
