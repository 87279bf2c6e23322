package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings changed at run time (ApiSettings), kept across restarts in SharedPreferences.
 */
public class Preferences {

    private static final String NAME = "GreeSettings";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // apply writes to disk asynchronously, but getAll sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * @return every kept setting, by name
     */
    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Values kept as other types come back as text, for example an int 5 as "5".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }
}
