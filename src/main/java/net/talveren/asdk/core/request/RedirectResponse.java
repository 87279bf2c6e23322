/*
 * Copies an existing Response and reads the first Location header value once, at construction, so
 * redirect handling can read the target and the status code directly.
 */
package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

public class RedirectResponse<T> extends Response<T> {
    private static final String LOCATION_HEADER = "Location";

    private final String location;

    public RedirectResponse(Response<T> store) {
        super(store);
        this.location = parseLocation(this.getHeaders());
    }

    private String parseLocation(Map<String, List<String>> headers) {
        // headers.get is called directly, so the wrapped response must supply a non-null header
        // map; a missing or empty list yields null.
        List<String> tmp = headers.get(LOCATION_HEADER);
        return ((tmp != null) && (tmp.size() > 0))
            ? tmp.get(0)
            : null;
    }

    public String getLocation() {
        return location;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
