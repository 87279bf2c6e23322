package net.talveren.asdk.api;

import java.util.Map;

import org.json.JSONObject;

import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Sends a JSON-RPC request, signed with the user's token, to the platform's JSON-RPC end point.
 */
public class JsonRequest {

    /**
     * @param params the JSON-RPC request object, sent as the body
     * @param headers more request headers, or null
     */
    public void send(JSONObject params, Map<String, String> headers, boolean sync,
            ResponseCallback<String> callback) {
        // params must not be null: its text is the body. The callback gets the raw response text.
        new JsonRequests().postJsonWithHeadersAndBody(ApiEndpoints.getApiUrl("jsonrpc"),
                RequestUtils.HTTP_METHODS[1], headers, params.toString(), sync, callback);
    }
}
