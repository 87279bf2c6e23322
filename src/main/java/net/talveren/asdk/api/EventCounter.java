package net.talveren.asdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the SDK's events by their class type and by their event type, as
 * TaskEventDispatcher hands them to its limited listeners.
 */
public final class EventCounter {

    /**
     * Receives the SDK's events; params holds "classType", "eventType" and "instance" with the
     * event's own values.
     */
    public interface EventListener {
        void onEvent(Map<String, Object> params);
    }

    /**
     * Counts last for the process and are never reset. Types are matched with equals, and a
     * missing type is counted under the null key.
     */
    private static final Map<Object, Integer> classTypeCounts = new HashMap<Object, Integer>();
    private static final Map<Object, Integer> eventTypeCounts = new HashMap<Object, Integer>();

    private EventCounter() {
    }

    /**
     * Static synchronized, so both maps share one lock on EventCounter.class; every update goes
     * through here.
     */
    private static synchronized int count(Map<Object, Integer> counts, Object type) {
        Integer count = counts.get(type);
        // The first event of a type counts as 1.
        count = count == null ? 1 : count + 1;
        counts.put(type, count);
        return count;
    }

    /**
     * Counts this event under its class type.
     *
     * @return how many events of that class type have been counted so far, this one included
     */
    public static int countByClassType(Map<String, Object> params) {
        return count(classTypeCounts, params.get("classType"));
    }

    /**
     * Counts this event under its event type.
     *
     * @return how many events of that event type have been counted so far, this one included
     */
    public static int countByEventType(Map<String, Object> params) {
        return count(eventTypeCounts, params.get("eventType"));
    }
}
