/*
 * Routes a finished Response to a ResponseCallback: status codes from 200 to 399 go to onSuccess,
 * and every other code goes to onFailure. For a failure whose data is a String, three-legged auth
 * first parses the body with Gson into a FailureResponse and runs its handleError before the
 * callback is told. Subclasses reshape the failure path by overriding notifyFailure, and
 * setAuthType returns the handler so it can be chained before use.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.request.RequestConstants.AuthType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DefaultResponseHandler<T> {

    private static final String LOG_TAG = "DefaultResponseHandler";

    protected ResponseCallback<T> callback;

    protected Gson jsonParser;

    protected AuthType authType = AuthType._3LEGGED;

    public DefaultResponseHandler(ResponseCallback<T> callback) {
        this.callback = callback;
        this.jsonParser = DependencyInjector.get(Gson.class);
    }

    public DefaultResponseHandler<T> setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    protected void notifySuccess(int statusCode, Map<String, List<String>> headers, T data) {
        // The field is read into a local once, so the null check and the call use the same
        // reference.
        ResponseCallback<T> callback = this.callback;
        if (callback != null) {
            callback.onSuccess(statusCode, headers, data);
        }
    }

    /**
     * Only the raw body reaches onFailure here; StringResponseHandler overrides this method to
     * forward errorMessage as well.
     */
    protected void notifyFailure(int statusCode, Map<String, List<String>> headers, String response, String errorMessage) {
        ResponseCallback<T> callback = this.callback;
        if (callback != null) {
            callback.onFailure(statusCode, headers, response);
        }
    }

    public void handleResponse(Response<T> response) {
        // A null response is reported as a 400 failure with no headers or body, and a localized
        // generic message.
        if (response == null) {
            this.notifyFailure(HttpURLConnection.HTTP_BAD_REQUEST, null,
                               null, ApiStrings.getString(ResourceIds.getStringId("gree_async_error_dialog_message")));
            return;
        }

        int code = response.statusCode;

        // Example: 302 falls in this range and counts as success here, while 404 takes the failure
        // branch.
        if (200 <= code && code < 400) { // Success OK == code
            this.notifySuccess(code, response.getHeaders(), response.data);
        } else { // Failures
            if(response.data instanceof String) {
                String responseData = (String) response.data;

                // Other auth types skip the parse. Malformed JSON is only logged, so the callback
                // still receives the failure.
                if (authType == AuthType._3LEGGED && responseData != null) {
                    try {
                        FailureResponse errorResponse = this.jsonParser.fromJson(responseData, FailureResponse.class);
                        if (errorResponse != null) {
                            errorResponse.handleError();
                        }
                    } catch (JsonSyntaxException e) {
                        Logger.warn(LOG_TAG, "Failed to parse failure response: " + responseData + ", exception: " + e.getMessage());
                    }
                }

                // The reason phrase is passed on as errorMessage.
                notifyFailure(code, response.getHeaders(), responseData, response.reasonPhrase);
            } else {
                // Non-string data is not forwarded, so the callback gets a null body.
                notifyFailure(code, response.getHeaders(), null, response.reasonPhrase);
            }
        }
    }
}
