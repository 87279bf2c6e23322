package net.talveren.asdk.core;

import java.util.concurrent.Callable;

/**
 * Repeats a task until it reports success. Each call runs on its own background thread, so the
 * task may block (network, sync requests) and may start further retries itself.
 */
public class RetryHelper {

    private static final String TAG = "RetryHelper";

    /**
     * Calls the task, off the calling thread, until it returns true or maxCount tries have been
     * made. An exception thrown by the task counts as a failed try.
     *
     * @param task returns true when done
     * @param initialDelay milliseconds before the first try
     * @param interval milliseconds between two tries
     * @param maxCount the number of tries at most
     */
    public static void retry(final Callable<Boolean> task, final int initialDelay,
            final int interval, final int maxCount) {
        // Each call gets its own thread, so several retries run side by side.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(initialDelay);
                    // For example, initialDelay 1000, interval 500 and maxCount 3 try at about
                    // 1000, 1500 and 2000 ms. A maxCount of 0 or less makes no try and only logs
                    // giving up.
                    for (int count = 0; count < maxCount; count++) {
                        if (count > 0) {
                            Thread.sleep(interval);
                        }
                        try {
                            // A null or false result counts as a failed try.
                            if (Boolean.TRUE.equals(task.call())) {
                                return;
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG, e);
                        }
                    }
                    Logger.warn(TAG, "gave up after " + maxCount + " tries");
                } catch (InterruptedException e) {
                    Logger.debug(TAG, e);
                }
            }
        }, TAG);
        // A retry left waiting does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
