package net.talveren.asdk.core.analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records what the user does (pages opened, notifications tapped) and sends it, 3-legged, as
 * {"events":[{"type":..,"name":..,"from":..,"params":{..},"time":"yyyyMMddHHmmss"}]} through
 * AnalyticsUploader. Events wait while nobody is signed in: start() sends them, clear() drops
 * them.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    /**
     * pending is also the lock that guards started.
     */
    private static final List<JSONObject> pending = new ArrayList<JSONObject>();

    private static boolean started = false;


    private Analytics() {
    }

    /**
     * Starts sending, from the events that waited on.
     */
    public static void start() {
        synchronized (pending) {
            // Setting started under the lock means an event tracked meanwhile goes out either with
            // this flush or with its own.
            started = true;
        }
        flush();
    }

    /**
     * Stops sending and drops the events not sent.
     */
    public static void clear() {
        synchronized (pending) {
            started = false;
            pending.clear();
        }
    }

    /**
     * @param type the kind of event, such as "pg" for a page
     * @param name what the event is about, such as the page's URL
     * @param from where it happened
     * @param params more of the event; may be null
     */
    public static void track(String type, String name, String from, Map<String, String> params) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("name", name);
            event.put("from", from);
            if (params != null) {
                event.put("params", new JSONObject(params));
            }
            // Local time of the device, 14 digits; Locale.US keeps the digits ASCII.
            event.put("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
            // An event that cannot be built is dropped, not queued.
            return;
        }
        synchronized (pending) {
            pending.add(event);
        }
        flush();
    }

    private static void flush() {
        final JSONArray events = new JSONArray();
        synchronized (pending) {
            // Before start() or after clear(), events stay queued. An empty queue sends nothing.
            if (!started || pending.isEmpty()) {
                return;
            }
            for (JSONObject event : pending) {
                events.put(event);
            }
            // The queue is emptied under the same lock that copied it, so each event goes into one
            // upload only; flush never puts events back.
            pending.clear();
        }
        // Each upload blocks until it is answered, so it gets a thread of its own and leaves the
        // request pool, and any other upload, free.
        new Thread(new Runnable() {
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    body.put("events", events);
                } catch (JSONException e) {
                    Logger.printStackTrace(TAG, e);
                    return;
                }
                new AnalyticsUploader().upload(new AnalyticsPayload(body.toString()));
            }
        }).start();
    }
}
