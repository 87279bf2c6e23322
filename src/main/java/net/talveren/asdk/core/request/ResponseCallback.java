package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

public interface ResponseCallback<T> {
    /**
     * Receives the status, the response headers and the parsed content.
     */
    void onSuccess(int statusCode, Map<String, List<String>> headers, T content);

    /**
     * run when fetch content failure.
     *
     * @param statusCode HTTP status.
     * @param headers HTTP headers.
     * @param error error string which explains what happened.
     */
    void onFailure(int statusCode, Map<String, List<String>> headers, String error);
}
