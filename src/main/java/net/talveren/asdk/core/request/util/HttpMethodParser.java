package net.talveren.asdk.core.request.util;

import java.util.Locale;

import net.talveren.asdk.core.request.RequestConstants.HttpMethod;

/**
 * Turns a method's name or numeric code into its HttpMethod.
 */
public final class HttpMethodParser {

    private HttpMethodParser() {
    }

    /**
     * @param name "GET", "post" and so on, in any case
     */
    public static HttpMethod fromName(String name) {
        // Locale.US keeps the upper-casing the same on every device locale. An unknown name throws
        // IllegalArgumentException, a null one NullPointerException.
        return HttpMethod.valueOf(name.toUpperCase(Locale.US));
    }

    /**
     * @param code 0 GET, 1 POST, 2 PUT, 3 DELETE
     */
    public static HttpMethod fromCode(int code) {
        // A code outside the enum's range throws ArrayIndexOutOfBoundsException.
        return HttpMethod.values()[code];
    }
}
