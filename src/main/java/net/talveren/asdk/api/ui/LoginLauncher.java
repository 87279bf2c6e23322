/*
 * Opens the login activity from any context, whether or not that context is an activity.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;

/**
 * Opens the login screen.
 */
public final class LoginLauncher {

    private LoginLauncher() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, WebViewAppLoginActivity.class);
        // Outside an activity, such as from the application context, Android needs
        // FLAG_ACTIVITY_NEW_TASK, since there is no calling task to start the activity in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
