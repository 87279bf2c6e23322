/*
 * Sends a JSON request through JsonRequest and passes the outcome to a JsonApiCallback, with typed
 * headers and a String body.
 */
package net.talveren.asdk.core.dashboard;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.JsonRequest;
import net.talveren.asdk.core.request.ResponseCallback;

import org.json.JSONObject;

public class JsonApiClient {

    /**
     * Standard HTTP client error codes that callers can compare against the statusCode passed to
     * the callback.
     */
    public final static int HTTP_BAD_REQUEST = 400;
    public final static int HTTP_UNAUTHORIZED = 401;
    public final static int HTTP_FORBIDDEN = 403;
    public final static int HTTP_NOT_FOUND = 404;
 
    public interface JsonApiCallback {
        public void onSuccess(int statusCode, Map<String, List<String>> headers, String data);
        public void onFailure(int statusCode, Map<String, List<String>> headers, String data);
    }
    
    /**
     * callback may be null; the request is still sent, and both results are then dropped.
     */
    public void requestJson(JSONObject params, final JsonApiCallback callback) {
        new JsonRequest().send(params, null, false, new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Map headers, Object data) {
                // Casts the raw body to String, so a body of any other type throws
                // ClassCastException here.
                handleSuccess(statusCode, headers, (String) data);
            }

            public void handleSuccess(int statusCode, Map<String, List<String>> headers, String data) {
                if (callback == null) {
                    return;
                }
                callback.onSuccess(statusCode, headers, data);
            }

            @Override
            public void onFailure(int statusCode, Map headers, String data) {
                if (callback == null) {
                    return;
                }
                callback.onFailure(statusCode, headers, data);
            }
            
        });
    }
    
}
