/*
 * Runs on the activity's UI handler when authorization is cancelled, and reports "fail" to the
 * page's upgrade callback.
 */
package net.talveren.asdk.api.webviewapp;

class CancelRunnable implements Runnable {
    final UpgradeListener listener;
    CancelRunnable(UpgradeListener listener) { this.listener = listener; }

    @Override
    public void run() {
        final UpgradeRunnable runnable = listener.runnable;
        runnable.sendResult(runnable.params, false);
    }
}
