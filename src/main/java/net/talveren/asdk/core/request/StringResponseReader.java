/*
 * Decodes the body as UTF-8 regardless of any charset the response declares.
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;

/**
 * Parse HTTP response to String.
 */
public class StringResponseReader extends ResponseReader<String> {
    private static final String LOG_TAG = "StringResponseReader";

    @Override
    protected String convert(byte[] data) {
        return toText(data);
    }

    protected String toText(byte[] data) {
        if (null == data) {
            RequestLogger.getInstance().logError(LOG_TAG, "data is null");

            return null;
        }

        // Returned only if decoding throws, and every Java platform must support UTF-8.
        String text = "";

        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RequestLogger.getInstance().logException(LOG_TAG, e);
        }

        return text;
    }
}
