package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;

/**
 * Extract response content from a HttpURLConnection.
 */
public interface ResponseParser<T> {
    /**
     * convert response to content.
     *
     * @param connection the response info.
     *
     * @return the parsed content.
     */
    T parse(HttpURLConnection connection);
}
