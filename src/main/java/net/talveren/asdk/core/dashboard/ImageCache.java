package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the images attached on the posting screens, by key "image0" to "image4": each value is the
 * path of a JPEG file that ImageLoader wrote, or an image reference the page handed in. The
 * dashboard reads and removes them once the posting screen returns.
 */
public class ImageCache {

    private static final String PREFERENCES_NAME = "gree_image_cache";

    private static SharedPreferences getPreferences(Context context) {
        // Every key lives in this one private preferences file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when the key is not set
     */
    public static String get(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void put(Context context, String key, String value) {
        // commit() returns only once written, so the dashboard reading after the posting screen
        // closes sees the value.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
