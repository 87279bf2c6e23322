package net.talveren.asdk.core.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The AES key of this installation: made at random on first use and kept in the application's
 * private SharedPreferences, so that what is encrypted with it can be decrypted later.
 */
public final class KeyProvider {

    private static final String PREFS_NAME = "GreeKeyProvider";

    private static final String KEY_NAME = "key";

    /**
     * Length of the key in bytes (AES-128).
     */
    private static final int KEY_LENGTH = 16;

    private KeyProvider() {
    }

    /**
     * @return the key bytes; the same bytes on every call for this installation
     */
    public static synchronized byte[] getKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            // NO_WRAP on both sides keeps the stored text a single line that decodes to the same
            // 16 bytes.
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        // commit writes at once, so the key is stored before it is returned and anything is
        // encrypted with it.
        prefs.edit().putString(KEY_NAME, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}
