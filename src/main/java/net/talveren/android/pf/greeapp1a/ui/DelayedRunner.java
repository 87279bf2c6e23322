package net.talveren.android.pf.greeapp1a.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one callback once after a delay, on a new Timer thread for each call.
 */
public class DelayedRunner {
    public interface OnFinished {
        public void onFinished();
    }
    
    private OnFinished callback;
    
    private class DelayTask extends TimerTask {
        @Override
        public void run() {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    public void schedule(int msec, OnFinished callback) {
        Timer timer = new Timer();
        TimerTask task = new DelayTask();
        // Only one callback is stored, so a second schedule before the first fires replaces it,
        // and both timers then run the newer callback.
        this.callback = callback;
        // The Timer is never cancelled; its thread stays alive after the task has run.
        timer.schedule(task, msec);
    }
    
}
