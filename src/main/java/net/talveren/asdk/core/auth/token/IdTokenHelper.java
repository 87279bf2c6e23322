package net.talveren.asdk.core.auth.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The id token names the signed-in user to the platform: {"user_id":"...","iat":seconds}, URL-safe
 * Base64 encoded without padding. It goes in an OAuth-signed request, which vouches for it.
 */
public final class IdTokenHelper {

    private static final String TAG = "IdTokenHelper";

    private IdTokenHelper() {
    }

    public static String getIdToken() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", DependencyInjector.get(AuthService.class).getUserId());
            // Whole seconds, truncated: 5999 ms gives 5.
            json.put("iat", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
        }
        // URL_SAFE uses '-' and '_' for '+' and '/'. NO_WRAP keeps it on one line, and NO_PADDING
        // drops trailing '='.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * @return the server's time in seconds since 1970, as text
     */
    public static String fromServerDate(Date serverDate) {
        // Truncates like iat: 1999 ms gives "1". A null date throws.
        return String.valueOf(serverDate.getTime() / 1000);
    }
}
