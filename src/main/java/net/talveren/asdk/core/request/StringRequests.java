/*
 * Fetches text responses through RequestBuilder with a StringResponseReader; each method uses a
 * different auth type: none, 2-legged, or the builder's 3-legged default.
 */
package net.talveren.asdk.core.request;

import java.util.Map;

import net.talveren.asdk.core.request.RequestConstants.AuthType;
import net.talveren.asdk.core.request.util.HttpMethodParser;

/**
 * fetch string which include JSON data, HTML content from URL or options that including
 * json, oauth header and so on.
 */
public class StringRequests {

    /**
     * Static, unlike the other methods; sends headers and body in the chosen sync mode with no
     * signing and no login check.
     */
    public static void fetchText(String url, String httpMethod, boolean sync,
            Map<String, String> headers, String body, ResponseCallback<String> callback) {

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler = new DefaultResponseHandler<String>(callback)
                .setAuthType(AuthType._NONE);

        new RequestBuilder(url, HttpMethodParser.fromName(httpMethod)).setHeaders(headers)
                .setBody(body).setSync(sync).setAuthType(AuthType._NONE)
                .execute(reader, handler);
    }

    /**
     * Only URL and method reach the builder, so the request goes out asynchronously with no
     * headers or body, signed 2-legged.
     */
    public void fetchTextTwoLegged(String url, String httpMethod,
            Object object, boolean sync, ResponseCallback<String> callback) {

        ResponseReader<String> reader =
                new StringResponseReader();

        DefaultResponseHandler<String> handler = new DefaultResponseHandler<String>(callback)
                .setAuthType(AuthType._2LEGGED);

        new RequestBuilder(url, HttpMethodParser.fromName(httpMethod))
                .setAuthType(AuthType._2LEGGED).execute(reader, handler);
    }
    
    /**
     * Keeps the 3-legged default and async mode, so online with no stored credentials it ends with
     * NOT_LOGGED_IN without sending.
     */
    public void fetchTextWithBody(String url, String httpMethod, Map<String, String> headers,
            String json, boolean sync, ResponseCallback<String> callback) {

        ResponseReader<String> reader = new StringResponseReader();

        DefaultResponseHandler<String> handler = new DefaultResponseHandler<String>(callback);

        new RequestBuilder(url, HttpMethodParser.fromName(httpMethod)).setHeaders(headers).setBody(json)
                .execute(reader, handler);
    }
}
