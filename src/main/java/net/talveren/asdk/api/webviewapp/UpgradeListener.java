/*
 * Receives the outcome of a grade upgrade and sends it back to the page. Cancel, denial and error
 * each post a small runnable to the activity's UI handler, and each of those runnables reports
 * failure. A successful upgrade first refreshes the user info. The response handler then reports
 * success or failure, depending on how that refresh ends.
 */
package net.talveren.asdk.api.webviewapp;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.UserInfoUpdater;

class UpgradeListener implements Authorization.AuthorizeResultListener {
    final UpgradeRunnable runnable;

    UpgradeListener(UpgradeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel() {
        runnable.soundListener.activity.uiHandler.post(new CancelRunnable(this));
    }

    @Override
    public void onDenied() {
        runnable.soundListener.activity.uiHandler.post(new DeniedRunnable(this));
    }

    @Override
    public void onError() {
        runnable.soundListener.activity.uiHandler.post(new ErrorRunnable(this));
    }

    @Override
    public void onUpgrade() {
        WebViewAppActivity activity = runnable.soundListener.activity;

        new UserInfoUpdater().update(activity.getApplicationContext(), new UpgradeResponseHandler(this));
    }
}
