package net.talveren.asdk.core.session;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.core.Core;

/**
 * The SDK's settings: one process-wide map of names to values, filled at start from the
 * configuration file and the stored settings, and changed by ApiSettings.
 */
public final class ConfigStore {

    /**
     * ConcurrentHashMap holds no null keys or values, which is why put turns a null value into a
     * removal; get with a null key throws.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    private ConfigStore() {
    }

    /**
     * @return the value, or null when the setting is not set
     */
    public static String get(String key) {
        return values.get(key);
    }

    /**
     * @return the value, or defaultValue when the setting is not set
     */
    public static String get(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * A null value removes the setting.
     */
    public static void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * @return a copy of all settings
     */
    public static Map<String, Object> getParams() {
        // This is a snapshot. Later puts and removals do not show in it, and changing it does not
        // touch the settings.
        return new HashMap<String, Object>(values);
    }

    /**
     * Reads a setting of this installation, kept by Core.storeLocalSetting across restarts.
     */
    public static String getLocalSetting(String key) {
        // This needs Core's context to be set. An absent key gives null.
        return Core.getInstance().getContext()
                .getSharedPreferences(Core.LOCAL_SETTINGS, Context.MODE_PRIVATE).getString(key, null);
    }
}
