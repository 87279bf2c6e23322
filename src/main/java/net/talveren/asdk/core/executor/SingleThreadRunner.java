/*
 * Runs background tasks and runnables one at a time, in submission order, on a single worker
 * thread.
 */
package net.talveren.asdk.core.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 単一スレッドでタスクを実行する TaskRunner.
 * 
 */
public class SingleThreadRunner implements TaskRunner {

    /**
     * Static, so every SingleThreadRunner instance shares one queue and thread; it is created on
     * first use under the class lock.
     */
    private static Executor executor;

    private static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Params, Progress, Result> BackgroundTask<Params, Progress, Result> executeTask(
    		BackgroundTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(getExecutor(), params);
    }

    @Override
    public void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }
    
}
