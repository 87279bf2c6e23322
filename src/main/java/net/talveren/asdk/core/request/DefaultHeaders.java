/*
 * Builds the headers RealHttpExecuter adds to each connection: Accept-Charset UTF-8 and, when Core
 * supplies one, the User-Agent, read at construction. getHeaders returns the same map that
 * applyHeaders iterates, so changes made through it are applied too.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Core;

/**
 * Default HTTP request headers.
 */
public class DefaultHeaders {
    static final String LOG_TAG = "DefaultHeaders";
    private Map<String /* header name */, String /* header value */> headers = null;

    public DefaultHeaders() {
        headers = new HashMap<String, String>();

        headers.put("Accept-Charset", "UTF-8");

        String ua = Core.getInstance().getUserAgent();
        if (null != ua) {
            headers.put("User-Agent", ua);
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void applyHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }
}
