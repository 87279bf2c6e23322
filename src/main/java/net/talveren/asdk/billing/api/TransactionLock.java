/*
 * Asks the server to delete the app's transaction lock for the current user on the Android
 * platform. Both the success and the failure response are logged and passed on unchanged to the
 * caller's callback.
 */
package net.talveren.asdk.billing.api;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * TransactionLock API.
 */
public class TransactionLock {
    private static final String TAG = TransactionLock.class.getSimpleName();

    public void delete(@NonNull final ResponseCallback<String> listener) {
        // Full URL built by ApiEndpoints from a fixed path; it names the current user, this app
        // and the android platform.
        String url = ApiEndpoints.getApiUrl("/transactionlock/@me/@self/@app/?platform=android");
        Logger.debug(TAG, url);

        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> responseHeader, String body) {
                Logger.debug(TAG, body);
                listener.onSuccess(statusCode, responseHeader, body);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> responseHeader, String errorBody) {
                Logger.debug(TAG, errorBody);
                listener.onFailure(statusCode, responseHeader, errorBody);
            }
        };

        JsonRequests client = new JsonRequests();
        // The request has no body, only the fixed URL, and the listener gets the server's status,
        // headers and body as received.
        client.postJsonWithHeaders(url, "delete", null, false, callback);
    }
}
