package net.talveren.asdk.api.webviewapp;

class DeniedRunnable implements Runnable {
    final UpgradeListener listener;
    DeniedRunnable(UpgradeListener o) { listener = o; }

    @Override
    public void run() {
        final UpgradeRunnable runnable = listener.runnable;
        runnable.sendResult(runnable.params, false);
        runnable.soundListener.activity.checkAuthAndLoad();
    }
}
