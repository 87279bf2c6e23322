/*
 * Process-wide wrapper around the app's private SharedPreferences file named by
 * Config.AppSettings.prefsName. getInstance creates the single instance with double-checked
 * locking on volatile fields. The first caller's context opens the file, and later contexts are
 * ignored. Each put or remove commits synchronously and returns commit's success flag. Longs are
 * stored as decimal strings, so a key must be both written with putLong and read with getLong.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * プリファレンスアクセサ
 * 参照は種類がいろいろあるので、インスタンシング後は持っているＳｈａｒｅｄＰｒｅｆｅｒｅｎｃｅｓを利用すること
 */
final class PreferenceStore {
    /**
     * Static but assigned in the constructor, which runs once, the first time getInstance is
     * called.
     */
    private static volatile SharedPreferences prefs;
    private static final Object lock = new Object();
    private static volatile PreferenceStore instance;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(Config.AppSettings.prefsName,
                Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PreferenceStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * ＳＨＡＲＥＤ値参照
     *
     * @param key
     * @return
     */
    public final String getString(String key) {
        // A missing key yields "" rather than null.
        return prefs.getString(key, "");
    }

    /**
     * int値保存(コミット)
     *
     * @param key
     * @param val
     */
    public final boolean putInt(String key, int val) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(key, val);
        return editor.commit();
    }

    /**
     * Long値保存(コミット)
     *
     * @param key
     * @param val
     */
    public final boolean putLong(String key, long val) {
        SharedPreferences.Editor editor = prefs.edit();

        // Stored as text, for example 42L becomes "42".
        editor.putString(key, String.valueOf(val));
        return editor.commit();
    }

    /**
     * 文字列保存(コミット)
     *
     * @param key
     * @param val
     */
    public final boolean putString(String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, val);
        return editor.commit();
    }

    /**
     * 要素の削除
     *
     * @param key
     */
    public final boolean remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        return editor.commit();
    }

    /**
     * int値参照
     *
     * @param key
     * @return
     */
    public final int getInt(String key) {
        // A missing key yields -1, so a stored -1 cannot be told apart from absence.
        return prefs.getInt(key, -1);
    }

    /**
     * Long値参照
     *
     * @param key
     * @return
     */
    public final long getLong(String key) {
        // A missing key yields "0", which parses to 0. A non-numeric string stored under the key
        // makes parseLong throw NumberFormatException.
        String val = prefs.getString(key, "0");
        return Long.parseLong(val);
    }

}
