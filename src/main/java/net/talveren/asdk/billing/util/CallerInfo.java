/*
 * Keeps the user ID, app ID and coin amount taken from a launching Intent's extras in static
 * fields, so later code can read them and check that the caller's user matches the one in
 * ApiStrings. initialize has to run first; before that the getters return null and zero.
 * showIntentError shows the alert used when those extras are unusable.
 */
package net.talveren.asdk.billing.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;

public class CallerInfo {
    public static final String KEY_USER_ID = "user_id";
    private static String sUserId;
    public static final String KEY_APP_ID = "app_id";
    private static String sAppId;
    private static final String KEY_CONSUME_COIN_ID = "consume_coin";
    /**
     * Bundle.getLong gives 0 when the key is absent, so a missing amount reads as zero coins.
     */
    private static long sConsumeCoin;
    private final static String TAG = CallerInfo.class.getSimpleName();

    public static String getAppId() {
        return sAppId;
    }

    public static long getConsumeCoin() {
        return sConsumeCoin;
    }

    public static String getUserId() {
        return sUserId;
    }

    /**
     * Succeeds only when both user ID and app ID are present; the coin amount is optional. With a
     * non-null bundle the fields are overwritten even when the call fails, while a null bundle
     * leaves values from an earlier call in place.
     */
    public static boolean initialize(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sUserId = bundle.getString(KEY_USER_ID);
            sAppId = bundle.getString(KEY_APP_ID);
            sConsumeCoin = bundle.getLong(KEY_CONSUME_COIN_ID);
            if ((sUserId != null) && (sAppId != null)) {
                return true;
            }
        }
        Logger.error(TAG, "extras has not contained userId and appId.");
        return false;
    }

    /**
     * False when either ID is null or they differ, so it also fails before initialize has stored a
     * user ID.
     */
    public static boolean isValidUserId() {
        String userId = ApiStrings.getUserId();
        return (userId != null) && userId.equals(sUserId);
    }

    public static void showIntentError(Context context,
                                       DialogInterface.OnClickListener callback) {
        // Not cancellable, so the dialog closes only through OK and the callback always gets a
        // chance to run; a fixed error code is appended to the message.
        AlertDialog dialog =
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(ResourceIds.getStringId("gree_alert_error_title")))
                        .setMessage(context.getString(ResourceIds.getStringId("gree_alert_system_error_message")) + "(-101)")
                        .setPositiveButton(context.getString(android.R.string.ok), callback)
                        .setCancelable(false)
                        .create();
        dialog.show();
    }
}
