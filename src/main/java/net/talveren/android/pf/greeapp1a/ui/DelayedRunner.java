/*
 * Runs a callback once after a delay, creating a new java.util.Timer, and so a new background
 * thread, on each schedule call; the callback runs on that thread.
 */
package net.talveren.android.pf.greeapp1a.ui;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedRunner {
    public interface OnFinished {
        public void onFinished();
    }
    
    private OnFinished callback;
    
    private class DelayTask extends TimerTask {
        private final Timer timer;

        DelayTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onFinished();
            }
            // The Timer's one task has run, so its thread ends.
            timer.cancel();
        }
    }

    /**
     * The callback is held in one shared field, so a later call replaces it for any earlier task
     * still pending.
     */
    public void schedule(int msec, OnFinished callback) {
        Timer timer = new Timer();
        TimerTask task = new DelayTask(timer);
        this.callback = callback;
        timer.schedule(task, msec);
    }
    
}
