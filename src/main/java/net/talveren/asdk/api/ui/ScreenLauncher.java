package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.TreeMap;

import net.talveren.asdk.billing.view.PurchaseHistoryActivity;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.notifications.ui.NotificationNavigator;

/**
 * Opens the platform's screens by number. Most are pages of the dashboard, opened at
 * "&lt;dashboard URL&gt;?action=&lt;name&gt;" like the notification timeline
 * ("?action=ggp_timeline"); the payment history is the billing's purchase history screen.
 */
public final class ScreenLauncher {
    private static final String TAG = "ScreenLauncher";

    /**
     * Callers pass these numbers as they stand. Numbers between them, such as 7 or 9, are not
     * screens and are logged.
     */
    public static final int SCREEN_RANKING = 6;
    public static final int SCREEN_INVITE = 8;
    public static final int SCREEN_NOTIFICATIONS = 10;
    public static final int SCREEN_PAYMENT_HISTORY = 11;
    public static final int SCREEN_GAME_SETTINGS = 12;
    public static final int SCREEN_FRIEND_LIST = 13;
    public static final int SCREEN_SUPPORT = 14;

    private ScreenLauncher() {
    }

    /**
     * @param context an activity
     * @param screen one of the SCREEN_ numbers; others are logged and ignored
     * @param extras handed to the dashboard screen; may be null
     */
    public static void open(Context context, int screen, Bundle extras) {
        // Cast before the switch: a non-activity context throws ClassCastException for every
        // screen, even for payment history, which needs only a context.
        Activity activity = (Activity) context;
        switch (screen) {
            case SCREEN_NOTIFICATIONS:
                NotificationNavigator.launchTimelineWithExtras(activity, extras);
                break;
            case SCREEN_PAYMENT_HISTORY:
                // extras are not passed to the purchase history.
                PurchaseHistoryActivity.launch(context, null);
                break;
            case SCREEN_RANKING:
                openDashboard(activity, "ggp_ranking", extras);
                break;
            case SCREEN_INVITE:
                openDashboard(activity, "ggp_invite", extras);
                break;
            case SCREEN_GAME_SETTINGS:
                openDashboard(activity, "ggp_game_setting", extras);
                break;
            case SCREEN_FRIEND_LIST:
                openDashboard(activity, "ggp_friend_list", extras);
                break;
            case SCREEN_SUPPORT:
                openDashboard(activity, "ggp_support", extras);
                break;
            default:
                Logger.warn(TAG, "unknown screen: " + screen);
                break;
        }
    }

    private static void openDashboard(Activity activity, String action, Bundle extras) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // The value carries the "?action=" prefix, not just the name; SCREEN_RANKING gives
        // "?action=ggp_ranking".
        params.put("action", "?action=" + action);
        NotificationNavigator.launch(activity, NotificationNavigator.TYPE_ACTION, params, extras);
    }
}
