/*
 * Runs onPreExecute at once on the calling thread, then doInBackground on the given executor. The
 * result is posted to the main looper for onPostExecute.
 */
package net.talveren.asdk.core.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * バックグラウンドで処理を行い、結果をメインスレッドで受け取るタスク.
 * 
 * onPreExecute は呼び出したスレッドで、doInBackground は Executor のスレッドで、
 * onPostExecute はメインスレッドで実行される.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Bound to the main looper, so onPostExecute runs on the main thread whichever thread the
     * executor uses.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor,
            final Params... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, the exception stays on the executor thread and onPostExecute is
                // never posted.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        // Returns at once, while the task may still be queued or running.
        return this;
    }
}
