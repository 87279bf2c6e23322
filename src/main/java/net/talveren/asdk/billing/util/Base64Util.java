/*
 * Converts strings to and from Base64 without line breaks, decoding the bytes as UTF-8 and
 * encoding with the platform default charset.
 */
package net.talveren.asdk.billing.util;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;

public class Base64Util {
    private final static int base64Flags = Base64.NO_WRAP;

    @Nullable
    public static String decodeString(@Nullable String str) {
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which this
            // catch does not handle.
            return new String(Base64.decode(str, base64Flags), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static String encodeString(@NonNull String str) {
        return Base64.encodeToString(str.getBytes(), base64Flags);
    }
}
