/*
 * Collects timed events for one run of one screen and turns them into CSV log lines. record maps
 * an event name through the screen's map, stamps it with the current time and network type, and
 * queues it. toLogLine later removes one queued item and formats it as screen, event, sequence,
 * time and network. PerformanceManager calls record on the caller's thread and drains the queue on
 * its writer thread.
 */
package net.talveren.asdk.core.analytics.performance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.asdk.core.Logger;

public class PerformanceData {
    private static final String TAG = "PerformanceData";

    /**
     * The log stores the ordinal: NONE is 0, MOBILE is 1, WIFI is 2, and any other connection type
     * also logs as 0.
     */
    enum NetworkType {
        NONE, MOBILE, WIFI,
    }

    private int sequence;
    private AnalyticsEvents.ScreenType screenType;
    private Context context;

    public PerformanceData(Context context, AnalyticsEvents.ScreenType screenType, int sequence) {
        this.context = context;
        this.screenType = screenType;
        this.sequence = sequence;
    }

    private class PerformanceItem {
        private int eventId;
        private long timestamp;
        private int networkType;

        public PerformanceItem(int eventId, int networkType) {
            this.eventId = eventId;
            this.timestamp = System.currentTimeMillis();
            this.networkType = networkType;
        }

        public int getEventId() {
            return eventId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getNetworkType() {
            return networkType;
        }
    }

    /**
     * Thread-safe queue between record on the caller's thread and toLogLine on the writer thread.
     */
    private final BlockingQueue<PerformanceItem> pendingItems = new LinkedBlockingQueue<PerformanceItem>();

    /**
     * take blocks while the queue is empty, so callers check getPendingCount first; an
     * interruption yields null.
     */
    private synchronized PerformanceItem takeItem() {
        PerformanceItem ret = null;
        try {
            ret = pendingItems.take();
        } catch (Exception e) {
            // do nothing.
        }
        return ret;
    }

    public void registerEvents() {
        screenType.registerEvents();
    }
    
    public void registerOffsetEvents(int offset) {
        screenType.registerOffsetEvents(offset);
    }

    /**
     * The time is taken here, when the item is built, not when it is written.
     */
    public synchronized void record(String key) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        NetworkType networkType = NetworkType.NONE;
        if (networkInfo != null) {
            if (networkInfo.getTypeName().compareToIgnoreCase("wifi") == 0) {
                networkType = NetworkType.WIFI;
            } else if (networkInfo.getTypeName().compareToIgnoreCase("mobile") == 0) {
                networkType = NetworkType.MOBILE;
            }
        }

        // Unknown names are logged and dropped, and nothing is queued for them.
        if (!screenType.hasEvent(key)) {
            Logger.debug(TAG, "Not found map key:" + key);
            return;
        }
        PerformanceItem item = new PerformanceItem(screenType.getEventIndex(key),
                networkType.ordinal());
        pendingItems.add(item);
    }

    public int getPendingCount() {
        return pendingItems.size();
    }

    public int getScreenId() {
        return screenType.getIndex();
    }

    /**
     * For LOGIN (0), POPUP_START (0), sequence 2 and time 1234 on Wi-Fi, this gives 0,0,2,1234,2
     * followed by a newline.
     */
    protected String toLogLine() {
        PerformanceItem tmp = takeItem();
        if (tmp == null) {
            Logger.error("PerformanceItem", "tmp item is null.");
            return null;
        }
        String logText = screenType.getIndex()
                + ","
                // index of screen
                + tmp.getEventId() + "," 
                // event id
                + sequence + "," 
                // sequence id
                + Long.toString(tmp.getTimestamp()) + "," 
                // time (msec).
                + tmp.getNetworkType() + "\n"; // network type
        return logText;
    }
}
