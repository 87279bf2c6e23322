package net.talveren.asdk.core.session;

import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the platform knows of this device: the device id it gave this installation and whether
 * grade 1 (guest play) is closed to the device. The installation is named by a UUID made on first
 * use. Both are kept as local settings, so they outlast a restart.
 */
public final class DeviceInfo {

    private static final String TAG = "DeviceInfo";
    private static final String UUID_KEY = "uuid";
    private static final String INFO_KEY = "deviceInfo";

    private final String deviceId;
    private final boolean grade1Disabled;

    /**
     * A missing device_id gives null, and a missing grade1_disabled gives false.
     */
    private DeviceInfo(JSONObject json) {
        this.deviceId = json.optString("device_id", null);
        this.grade1Disabled = json.optBoolean("grade1_disabled", false);
    }

    /**
     * @return the installation's UUID
     */
    public static synchronized String getUuid() {
        String uuid = ConfigStore.getLocalSetting(UUID_KEY);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Core.getInstance().storeLocalSetting(UUID_KEY, uuid);
        }
        return uuid;
    }

    /**
     * @return the device info last fetched, or null when it was never fetched
     */
    public static DeviceInfo getCached() {
        // The stored JSON is parsed again on every call. Nothing is held in memory, so a completed
        // fetch is seen at once.
        String stored = ConfigStore.getLocalSetting(INFO_KEY);
        if (stored != null) {
            try {
                return new DeviceInfo(new JSONObject(stored));
            } catch (JSONException e) {
                // Stored text that does not parse is logged and treated as never fetched.
                Logger.printStackTrace(TAG, e);
            }
        }
        return null;
    }

    /**
     * @return the device id, or null when the device info was never fetched
     */
    public static String getDeviceId() {
        DeviceInfo info = getCached();
        return info != null ? info.deviceId : null;
    }

    /**
     * @return false when the device info was never fetched
     */
    public static boolean isGrade1Disabled() {
        DeviceInfo info = getCached();
        return info != null && info.grade1Disabled;
    }

    /**
     * Registers this installation with the platform (2-legged POST of a JSON body) and keeps the
     * answer. An answer that is not a JSON object (or is empty) is reported as a failure.
     */
    public static void fetch(final ResponseCallback<String> callback) {
        // A failed put is only logged, and the request is still sent with the fields added so far.
        JSONObject body = new JSONObject();
        try {
            body.put("uuid", getUuid());
            body.put("os", "android");
            body.put("os_version", Build.VERSION.RELEASE);
            body.put("model", Build.MODEL);
            body.put("sdk_version", Core.getSdkVersion());
            body.put("app_id", Core.getAppId());
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
        }
        new JsonRequests().postJson(ApiEndpoints.getDeviceInfoUrl(), 1, body.toString(), false,
                new ResponseCallback<String>() {
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        try {
                            // The object is built only to check that the answer parses, then
                            // dropped. Storing comes after, so an answer that does not parse never
                            // replaces the kept info.
                            new DeviceInfo(new JSONObject(response));
                            Core.getInstance().storeLocalSetting(INFO_KEY, response);
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG, e);
                            if (callback != null) {
                                callback.onFailure(statusCode, headers, response);
                            }
                            // Returning here keeps the callback from hearing both failure and
                            // success.
                            return;
                        }
                        // The callback is optional; null is ignored.
                        if (callback != null) {
                            callback.onSuccess(statusCode, headers, response);
                        }
                    }

                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        if (callback != null) {
                            callback.onFailure(statusCode, headers, response);
                        }
                    }
                });
    }
}
