/*
 * Reports a "fail" upgrade result to the page when authorization is denied, then re-runs the
 * activity's authorization check.
 */
package net.talveren.asdk.api.webviewapp;

class DeniedRunnable implements Runnable {
    final UpgradeListener listener;
    DeniedRunnable(UpgradeListener listener) { this.listener = listener; }

    @Override
    public void run() {
        final UpgradeRunnable runnable = listener.runnable;
        runnable.sendResult(runnable.params, false);
        runnable.soundListener.activity.checkAuthAndLoad();
    }
}
