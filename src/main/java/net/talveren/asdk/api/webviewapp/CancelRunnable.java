package net.talveren.asdk.api.webviewapp;

class CancelRunnable implements Runnable {
    final UpgradeListener listener;
    CancelRunnable(UpgradeListener o) { listener = o; }

    @Override
    public void run() {
        final UpgradeRunnable runnable = listener.runnable;
        runnable.sendResult(runnable.params, false);
    }
}
