package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Fetches the signed-in user's own record again, for example after the user's grade changed.
 */
public class UserInfoUpdater {

    /**
     * Requests "people/@me/@self" of the REST API with the user's token and hands the JSON text
     * of the answer to callback.
     *
     * @param context the caller's context; the request itself needs none
     */
    public void update(Context context, ResponseCallback<String> callback) {
        // Asynchronous (false). Unlike the session and page calls, no context parameter is
        // appended.
        new JsonRequests().postJsonWithHeaders(ApiEndpoints.getApiUrl("people/@me/@self"), "GET", null, false, callback);
    }
}
