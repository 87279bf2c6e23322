/*
 * Collects URL, method, headers, body, auth type and sync flag, then hands them in execute to the
 * BaseClient from ClientProvider. Unless changed, requests are 3-legged and asynchronous. Setters
 * return the builder for chaining and may be called in any order before execute. appendQuery
 * rewrites the stored URL.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.request.RequestConstants.AuthType;
import net.talveren.asdk.core.request.RequestConstants.HttpMethod;
import net.talveren.vendor.json.core.parser.JsonParser;

/**
 * container used to build a request with all common parameters.
 */
public class RequestBuilder {
    private static final String LOG_TAG = "RequestBuilder";

    protected JsonParser jsonParser;

    protected String url;

    protected HttpMethod method;

    protected AuthType authType = AuthType._3LEGGED;

    protected Map<String, String> headers = null;

    protected Object body = null;

    protected boolean sync = false;

    /**
     * The URL is kept as given and is checked only when execute runs.
     */
    public RequestBuilder(String url, HttpMethod method) {
        this.url = url;
        this.method = method;

        // The JsonParser is fetched at construction and is available to subclasses through the
        // protected field.
        this.jsonParser = DependencyInjector.get(JsonParser.class);
    }

    public String getUrl() {
        return url;
    }

    public RequestBuilder setBody(Object body) {
        this.body = body;
        return this;
    }

    public RequestBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public RequestBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public RequestBuilder setSync(boolean sync) {
        this.sync = sync;
        return this;
    }


    /**
     * Checks client, URL and URI conversion in that order. The first failure is reported to the
     * handler with status 400 and a message, and nothing is sent.
     */
    public <T> void execute(ResponseParser<T> parser, DefaultResponseHandler<T> handler) {
        BaseClient client = ClientProvider.getClient();

        if (null == client) {
            fail(handler, "client is null");

            return;
        }

        if (null == url) {
            fail(handler, "url is null");

            return;
        }

        URI uri = toUri(url);
        if (null == uri) {
            fail(handler, "url could not convert to uri");

            return;
        }

        client.execute(uri, method, headers, body, sync, handler, parser, authType);
    }

    private URI toUri(String url) {
        try {
            return new URL(url).toURI();
        } catch (URISyntaxException e) {
            RequestLogger.getInstance().logError(LOG_TAG, e.getMessage());
        } catch (MalformedURLException e) {
            RequestLogger.getInstance().logError(LOG_TAG, e.getMessage());
        }

        return null;
    }

    private <T> void fail(DefaultResponseHandler<T> handler, String info) {
        handler.notifyFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, null, info);
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Adds the parameters after the URL's own query, or starts one: "h/p" gets "?a=1" and
     * "h/p?x=1" gets "&a=1".
     */
    public RequestBuilder appendQuery(Map<String, String> query) {
        if (null != query && !query.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + RequestUtils.buildQueryString(query);
        }
        return this;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public boolean isSync() {
        return sync;
    }
}
