/*
 * Sends JSON or analytics payloads with a Content-Type of application/json and reads the reply as
 * a string, routing each call through RequestBuilder to BaseClient. Most public methods only
 * resolve the HTTP method from a name or code and delegate. sendJson handles 2-legged calls and
 * sendJsonWithHeaders handles caller headers with the default 3-legged auth. Analytics and
 * unauthenticated posts build their own requests. A body reaches the wire only for POST or PUT,
 * since BaseClient enables output only for those.
 */
package net.talveren.asdk.core.request;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.analytics.AnalyticsPayload;
import net.talveren.asdk.core.request.RequestConstants.AuthType;
import net.talveren.asdk.core.request.RequestConstants.HttpMethod;
import net.talveren.asdk.core.request.util.HttpMethodParser;

/**
 * Fetch JSON data by post JSON data or get results of JSON data after initiating in
 * particular service.
 */
public class JsonRequests {
    /**
     * Every request here is 2-legged; the same auth type is set on the handler and on the builder.
     */
    private void sendJson(String url, HttpMethod method, String json, boolean sync,
            ResponseCallback<String> callback) {

        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("Content-Type", "application/json");

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler =
                new DefaultResponseHandler<String>(callback).setAuthType(AuthType._2LEGGED);

        new RequestBuilder(url, method)
                .setHeaders(headers)
                .setBody(json)
                .setAuthType(AuthType._2LEGGED)
                .setSync(sync)
                .execute(reader, handler);
    }

    /**
     * Content-Type is put first and the caller's headers after, so a caller's Content-Type
     * replaces the JSON default; a null map leaves just the default.
     */
    private void sendJsonWithHeaders(String url, String httpMethod,
            Map<String, String> headers, String json, boolean sync,
            ResponseCallback<String> callback) {

        HashMap<String, String> mergedHeaders = new HashMap<String, String>();
        mergedHeaders.put("Content-Type", "application/json");

        if (null != headers) {
            mergedHeaders.putAll(headers);
        }

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler =
                new DefaultResponseHandler<String>(callback);

        // No auth type is set, so the 3-legged default applies: online with no stored credentials,
        // the call ends with NOT_LOGGED_IN and nothing is sent.
        new RequestBuilder(url, HttpMethodParser.fromName(httpMethod))
                .setHeaders(mergedHeaders)
                .setBody(json).setSync(sync)
                .execute(reader, handler);
    }

    /**
     * httpMethod is a numeric code resolved by HttpMethodParser.fromCode.
     */
    public void postJson(String url, int httpMethod, String json, boolean sync,
            ResponseCallback<String> callback) {
        sendJson(url, HttpMethodParser.fromCode(httpMethod), json, sync, callback);
    }

    public void postAnalytics(String url, String httpMethod, Object useDefaultHeader,
            AnalyticsPayload body, boolean sync, ResponseCallback<String> callback) {

        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("Content-Type", "application/json");

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler =
                new DefaultResponseHandler<String>(callback);

        // Uses the default 3-legged auth, so the same login check applies as for other signed
        // calls.
        new RequestBuilder(url, HttpMethodParser.fromName(httpMethod))
                .setHeaders(headers)
                .setBody(body)
                .setSync(sync)
                .execute(reader, handler);
    }

    public void postJsonByName(String url, String httpMethod, String json, boolean sync,
            ResponseCallback<String> callback) {
        sendJson(url, HttpMethodParser.fromName(httpMethod), json, sync, callback);
    }

    public void postJsonWithHeadersAndBody(String url, String httpMethod,
            Map<String, String> headers, String json, boolean sync,
            ResponseCallback<String> callback) {

        sendJsonWithHeaders(url, httpMethod, headers, json, sync, callback);
    }

    public void postJsonWithHeaders(String url, String httpMethod,
            Map<String, String> headers, boolean sync,
            ResponseCallback<String> callback) {

        // A null body means even a POST is sent without output.
        sendJsonWithHeaders(url, httpMethod, headers, null, sync, callback);
    }

    public void postJsonUnauthenticated(String url, int httpMethod, String json, boolean sync,
            ResponseCallback<String> callback) {

        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("Content-Type", "application/json");

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler =
                new DefaultResponseHandler<String>(callback).setAuthType(AuthType._NONE);

        // With _NONE on the builder, BaseClient neither checks for stored credentials nor signs
        // the connection.
        new RequestBuilder(url, HttpMethodParser.fromCode(httpMethod))
                .setHeaders(headers)
                .setAuthType(AuthType._NONE)
                .setSync(sync)
                .setBody(json)
                .execute(reader, handler);
    }
}
