/*
 * Holds the outcome of an HTTP request: parsed body, status code, reason phrase and headers. It is
 * built from explicit values, from a live HttpURLConnection through a ResponseParser, or by
 * copying another Response, as RedirectResponse does. When a connection is kept, headers are
 * fetched from it again on each getHeaders call.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;

public class Response<T> {
    static final String LOG_TAG = "Response";
    protected T data;
    protected int statusCode;
    private Map<String, List<String>> headers; // replaced by the connection's header fields when a connection is present
    protected String reasonPhrase;
    private HttpURLConnection connection;

    public Response(T data, int statusCode, Map<String, List<String>> headers, String reasonPhrase) {
        super();
        this.data = data;
        this.statusCode = statusCode;
        this.headers = headers;
        this.reasonPhrase = reasonPhrase;
    }

    protected Response(ResponseParser<T> parser, HttpURLConnection connection) {
        super();

        if (parser != null) {
            // The body is parsed before the status is read; with a null parser, data stays null.
            this.data = parser.parse(connection);
        }

        if (connection != null) {
            try {
                this.statusCode = connection.getResponseCode();
                this.reasonPhrase = connection.getResponseMessage();
            } catch (IOException e) {
                Logger.debug(LOG_TAG, e);
            }
        }

        this.connection = connection;
    }

    protected Response(Response<T> store) {
        super();
        this.data = store.data;
        this.statusCode = store.statusCode;
        this.headers = store.headers;
        this.reasonPhrase = store.reasonPhrase;
        this.connection = store.connection;
    }

    public Map<String, List<String>> getHeaders() {
        if (this.connection != null) {
            this.headers = this.connection.getHeaderFields();
        }
        return this.headers;
    }

}
