package net.talveren.asdk.core.auth;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "context" parameter that the platform's sign-in calls and pages get: which application,
 * SDK and device the call comes from. It is a JSON object, URL-safe Base64 encoded without
 * padding, for example {"app_id":"10001","sdk_version":"38","os":"android","os_version":"15",
 * "model":"Pixel","uuid":"...","device_id":"...","time":1700000000}. device_id is left out
 * until DeviceInfo has one.
 */
public final class AuthContexts {

    private static final String TAG = "AuthContexts";

    private AuthContexts() {
    }

    /**
     * Makes a new context token; each carries the time it was made.
     */
    public static String create() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", Core.getAppId());
            json.put("sdk_version", Core.getSdkVersion());
            json.put("os", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("uuid", DeviceInfo.getUuid());
            // A null value puts no key, which is how device_id stays out until DeviceInfo has one.
            json.put("device_id", DeviceInfo.getDeviceId());
            // Seconds, not milliseconds.
            json.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            // Keys put before a failing one stay; the token is made of whatever was put.
            Logger.printStackTrace(TAG, e);
        }
        // URL_SAFE uses '-' and '_', NO_WRAP adds no line breaks, and NO_PADDING drops '='. For
        // example, 4 bytes give 6 characters instead of 8.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * @return the context of a call made now
     */
    public static String getContext() {
        // Each call makes a new token stamped with the current time.
        return create();
    }

    /**
     * Adds context=ctx to the URL's query.
     */
    public static String append(String url, String ctx) {
        // A URL that already has a query gets "&context=" appended, any other gets "?context=".
        // Uri.encode escapes the value.
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "context=" + Uri.encode(ctx);
    }

    public static String appendContext(String url) {
        return append(url, getContext());
    }
}
