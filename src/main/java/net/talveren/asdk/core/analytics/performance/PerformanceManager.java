/*
 * Real recorder behind PerformanceRecorder. It builds PerformanceData objects numbered per screen,
 * forwards record calls to them, and on flush posts the data to a background looper thread. That
 * thread drains every pending item, adds the current heap use to each line, and appends the lines
 * to a file named after today's date in the app's external documents directory.
 */
package net.talveren.asdk.core.analytics.performance;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.LooperThread;

public class PerformanceManager extends PerformanceRecorder {
    private static final String TAG = "PerformanceManager";
    private LooperThread handlerThread;
    private String logDirectoryPath;
    private Context context;
    private Runtime runtime;
    /**
     * One counter per ScreenType, indexed by getIndex; the first data for each screen gets
     * sequence 0 and the next gets 1.
     */
    private int[] sequenceCounters;

    public PerformanceManager(Context context) {
        super(context);
        this.context = context;
        // Only a prefix; openLogFile adds the date and .txt.
        logDirectoryPath = context.getApplicationContext().getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS).getPath()
                + "/log.performance.";
        // one sequence counter per screen type
        sequenceCounters = new int[AnalyticsEvents.ScreenType.values().length];
        // Every flushed message is written on this thread, so file I/O stays off the thread that
        // calls flush.
        handlerThread = new LooperThread() {
            @Override
            protected void handleMessage(Message msg) {
                writeData((PerformanceData) msg.obj);
            }
        };
        handlerThread.start();
        runtime = Runtime.getRuntime();
    }

    // Opens today's log file for appending, creating it if needed.
    private OutputStreamWriter openLogFile() {
        Calendar cal = Calendar.getInstance();
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        // Month is zero-based, so one is added, and the parts are padded, so e.g. 5 March 2024
        // gives "20240305.txt", one file for each date.
        final String path = logDirectoryPath
                + String.format(Locale.US, "%04d%02d%02d", year, month + 1, day) + ".txt";
        Logger.info(TAG, "OpenFile:[" + path + "]");

        final File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            return new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(path, true)));
        } catch (Exception e) {
            Logger.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Inserts a comma and the used heap in KB before the line's newline. With 2,097,152 bytes in
     * use, 0,0,2,1234,2 becomes 0,0,2,1234,2,2048.
     */
    private String appendMemoryUsage(String srcLogText) {
        StringBuilder sb = new StringBuilder(srcLogText);
        long used = runtime.totalMemory() - runtime.freeMemory();
        if (used != 0L) {
            used /= 1024;
        }
        sb.insert(sb.indexOf("\n"), ",");
        sb.insert(sb.indexOf("\n"), used); // [KByte]
        return sb.toString();
    }

    private void writeData(PerformanceData data) {
        if (data == null) {
            return;
        }
        Logger.debug(TAG, "Data output count:[" + data.getPendingCount() + "]");
        // If this returns null, each write and the flush throw inside their try blocks and are
        // logged, so the queue is still emptied.
        OutputStreamWriter ow = openLogFile();
        // The loop runs only while items remain, so toLogLine's blocking take finds an item.
        while (data.getPendingCount() > 0) {
            String out = appendMemoryUsage(data.toLogLine());
            Logger.debug(TAG, "Data output:" + out);
            try {
                ow.write(out);
            } catch (Exception e) {
                Logger.printStackTrace(TAG, e);
            }
        }
        try {
            ow.flush();
            ow.close();
        } catch (Exception e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public PerformanceData createData(AnalyticsEvents.ScreenType screenType) {
        // Post-increment: the current counter value becomes this data's sequence, and then the
        // counter advances.
        PerformanceData ret = new PerformanceData(context, screenType, sequenceCounters[screenType.getIndex()]++);
        ret.registerEvents();
        return ret;
    }
    
    @Override
    public PerformanceData createOffsetData(AnalyticsEvents.ScreenType screenType, int offset) {
        PerformanceData ret = new PerformanceData(context, screenType, sequenceCounters[screenType.getIndex()]++);
        ret.registerOffsetEvents(offset);
        return ret;
    }

    @Override
    public void flush(PerformanceData data) {
        if (data == null) {
            return;
        }
        // With no handler, nothing is written and the data's items stay queued.
        Handler handler = handlerThread.getHandler();
        if (handler == null) {
            Logger.debug(TAG, "plog flush failed.");
            return;
        }
        handler.sendMessage(Message.obtain(handler, 0, data));
    }

    @Override
    public void record(PerformanceData data, String key) {
        if (data == null) {
            return;
        }
        data.record(key);
    }
}
