/*
 * Runs on the UI handler when authorization fails with an error, and reports "fail" to the page's
 * upgrade callback.
 */
package net.talveren.asdk.api.webviewapp;

class ErrorRunnable implements Runnable {
    final UpgradeListener listener;
    ErrorRunnable(UpgradeListener listener) { this.listener = listener; }

    @Override
    public void run() {
        final UpgradeRunnable runnable = listener.runnable;
        runnable.sendResult(runnable.params, false);
    }
}
