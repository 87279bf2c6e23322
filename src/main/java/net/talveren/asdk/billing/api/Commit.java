package net.talveren.asdk.billing.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.billing.BuildConfig;
import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.RequestUtils;
import net.talveren.asdk.core.request.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commit {
    private static final String TAG = Commit.class.getSimpleName();

    /** status of purchase is success.  */
    public static final int STATUS_SUCCESS = 0;

    /** status of OriginalJson is duplicate error.  */
    public static final int STATUS_DUPLICATE_ERROR = -1;

    /** status of OriginalJson is json error.  */
    public static final int STATUS_JSON_ERROR = -2;

    /** status of OriginalJson is failure.  */
    public static final int STATUS_FAILURE = -3;

    public interface CommitListener {
        /**
         * Commit success
         *
         * @param status status of OriginalJson
         * @param results json string, products this original-json is associated with.
         */
        void onSuccess(int status, @Nullable String results);

        /**
         * Commit Failure
         *
         * @param statusCode     HTTP StatusCode
         * @param responseHeader HTTP Response Header
         * @param errorBody      HTTP Error Response
         */
        void onFailure(int statusCode, Map<String, List<String>> responseHeader, String errorBody);
    }

    @VisibleForTesting
    String getRequestUrl(@NonNull Purchase info) {
        String requestUrl;
        // A receipt whose developer payload is non-empty goes to the commit URL; an empty one goes to the PBL
        // commit URL.
        if (info.getDeveloperPayload().length() > 0) {
            requestUrl = BillingUrl.getCommitUrl();
        } else {
            requestUrl = BillingUrl.getCommitUrlForPBL();
        }
        return requestUrl;
    }

    /**
     * call commit API.
     *
     * @param info {@link com.android.billingclient.api.Purchase}
     * @param listener {@link net.talveren.asdk.billing.api.Commit.CommitListener}
     * @return return FALSE if info is null, otherwise TRUE.
     */
    public boolean request(Purchase info, @NonNull final CommitListener listener) {
        // Returns false without sending anything; the listener is never called in that case.
        if (info == null) {
            return false;
        }
        Logger.debug(TAG, "info: " + info.toString());

        String requestUrl = getRequestUrl(info);
        Logger.debug(TAG, "requestUrl: " + requestUrl);

        // The TreeMap sends the parameters in key order ("json" before "signature").
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("json", info.getOriginalJson());
        params.put("signature", info.getSignature());

        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, Map<String, List<String>> headers, String body) {
                Logger.debug(TAG, body);
                handleSuccess(listener, responseCode, headers, body);
            }

            @Override
            public void onFailure(int responseCode, Map<String, List<String>> headers, String body) {
                handleFailed(listener, responseCode, headers, body);
            }
        };

        JsonRequests request = new JsonRequests();
        request.postJsonUnauthenticated(requestUrl, 1, RequestUtils.toJsonBody(params), false, callback);

        return true;
    }

    /**
     * simulated commit response status for debug builds.
     */
    /* package */ static int debugCommitResponseStatus = BuildConfig.RECEIPT_COMMIT_RESPONSE;

    private void handleSuccess(@NonNull CommitListener listener, int responseCode, Map<String, List<String>> headers, String body) {
        // If the body is empty, has no "status", or fails to parse, hasStatus stays false and the
        // listener gets onFailure with the raw response.
        int status = STATUS_FAILURE;
        String results = null;
        boolean hasStatus = false;

        try {
            if (!TextUtils.isEmpty(body)) {
                JSONObject object = new JSONObject(body);
                if (object.has("status")) {
                    JSONArray tmpArray = object.optJSONArray("results");
                    if (tmpArray != null) {
                        results = tmpArray.toString();
                    }

                    // The status is read as a string and parsed. A non-numeric value, such as
                    // "ok", throws NumberFormatException and ends up as a failure.
                    status = Integer.parseInt(object.getString("status"));
                    hasStatus = true;
                }
            }
        } catch (NumberFormatException|JSONException e) {
            Logger.printStackTrace(TAG, e);
        } catch (Throwable e) {
            Logger.warn(TAG, "commit failed.");
            listener.onFailure(responseCode, headers, body);
            throw e;
        }

        if (!hasStatus) {
            Logger.warn(TAG, "commit failed.");
            listener.onFailure(responseCode, headers, body);
            return;
        }

        // Only STATUS_FAILURE is treated as a failure. Other codes, such as STATUS_DUPLICATE_ERROR
        // or STATUS_JSON_ERROR, still reach onSuccess, so callers must check the status they
        // receive.
        if (status == STATUS_FAILURE) {
            Logger.warn(TAG, "commit status is failed.");
            listener.onFailure(responseCode, headers, body);
            return;
        }

        listener.onSuccess(status, results);
    }

    private void handleFailed(@NonNull CommitListener listener, int responseCode, Map<String, List<String>> headers, String body) {
        Logger.debug(TAG, "ResponseCode:" + responseCode + " Response:" + body);
        listener.onFailure(responseCode, headers, body);
    }
}
