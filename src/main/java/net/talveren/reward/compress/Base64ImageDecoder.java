package net.talveren.reward.compress;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * Helpers of the reward views: inline images, the device's id and locale, the signed query and
 * the reward server's base URL, manifest meta-data and the log.
 */
public final class Base64ImageDecoder {

    private static final String TAG = "GreeReward";

    // Production, the sandbox used in test mode, and the development server.
    private static final String PRODUCTION_URL = "https://reward.platform.example/";
    private static final String SANDBOX_URL = "https://reward-sb.platform.example/";
    private static final String DEVELOP_URL = "https://reward-dev.platform-dev.example/";

    /**
     * These are static, so one setting serves every caller in the process. Develop mode wins over
     * test mode in getBaseUrl and getEnvironment.
     */
    private static boolean developMode = false;
    private static boolean testMode = false;

    private Base64ImageDecoder() {
    }

    /**
     * Decodes a base64 PNG into a new ImageView showing it.
     */
    public static ImageView decode(Context context, String base64) {
        // Base64.decode throws IllegalArgumentException on bad input. Bytes that are not an image
        // make decodeByteArray return null, and the view then shows nothing.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    /**
     * @return the device id, or "" when the device has none or the app may not read it
     */
    public static String getDeviceId(TelephonyManager manager) {
        String deviceId = null;
        try {
            // This throws SecurityException without the phone-state permission. That case is
            // logged and gives the same result as a device with no id.
            deviceId = manager.getDeviceId();
        } catch (SecurityException e) {
            logError(TAG, "getDeviceId", e);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * @return the SHA-1 of the id in lower-case hex, so that the raw id never leaves the device
     */
    public static String hashId(String id) {
        return sha1(id);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isPrivileged() {
        return RootDetector.isRooted();
    }

    /**
     * Joins the parameters in key order as "key=value" pairs (both URL-encoded, UTF-8) with "&amp;"
     * and appends "&amp;digest=" and the SHA-1 (lower-case hex) of that text followed by the site key.
     * Example: {a=1, b=x y} with key "k" gives "a=1&amp;b=x+y&amp;digest=" + sha1("a=1&amp;b=x+yk").
     */
    public static String buildSignedQuery(SortedMap<String, String> params, String siteKey) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first. With no parameters the result
            // starts with "&digest=" and signs the site key alone.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        // The site key enters only the digest, never the returned query.
        String digest = sha1(query.toString() + siteKey);
        return query.toString() + "&digest=" + digest;
    }

    /**
     * @return the reward server's URL with a trailing "/": the development server in develop
     *         mode, else the sandbox in test mode, else production
     */
    public static String getBaseUrl() {
        if (developMode) {
            return DEVELOP_URL;
        } else if (testMode) {
            return SANDBOX_URL;
        }
        return PRODUCTION_URL;
    }

    /**
     * @return "develop", "sandbox" (test mode) or "production", in the order getBaseUrl checks them
     */
    public static String getEnvironment() {
        if (developMode) {
            return "develop";
        } else if (testMode) {
            return "sandbox";
        }
        return "production";
    }

    public static void setDevelopMode(boolean mode) {
        developMode = mode;
    }

    public static void setTestMode(boolean mode) {
        testMode = mode;
    }

    /**
     * @return the boolean meta-data value, false when it is missing or not a boolean
     */
    public static boolean getBooleanMetaData(ApplicationInfo info, String name) {
        // info.metaData must not be null; the caller checks that first.
        return info.metaData.getBoolean(name);
    }

    /**
     * A numeric manifest value is stored as a number, so any value is returned as its text.
     *
     * @return the meta-data value as text, or null when it is missing
     */
    public static String getStringMetaData(ApplicationInfo info, String name) {
        Object value = info.metaData.get(name);
        return value == null ? null : value.toString();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this catch only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0..255, so each byte gives exactly two
                // digits: 40 in all for SHA-1.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is always available on Java, so these catches only wrap checked exceptions.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
