package net.talveren.asdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.json.JSONObject;

/**
 * Asks the platform whether the signed-in user has still to agree to the terms of use (3-legged
 * GET). The answer is a JSON object whose "agreement_url" names the agreement page; without one
 * nothing is to be agreed. check() blocks, so it is called off the main thread.
 */
public class AgreementChecker {

    private static final String TAG = "AgreementChecker";

    public interface AgreementListener {
        void onAgreementRequired(String url);
    }

    private boolean forced = false;
    private AgreementListener listener;
    private volatile String result;

    public AgreementChecker(Context context) {
    }

    /**
     * A forced check asks the platform even when the user agreed in this process already.
     */
    public AgreementChecker setForced(boolean forced) {
        this.forced = forced;
        return this;
    }

    /**
     * The listener runs on the main thread.
     */
    public AgreementChecker setListener(AgreementListener listener) {
        this.listener = listener;
        return this;
    }

    public void check() {
        if (!forced && SetupActivity.isAgreed()) {
            return;
        }
        String url = AuthContexts.appendContext(ApiEndpoints.getAgreementUrl());
        new JsonRequests().postJsonWithHeaders(url, "get", null, true, new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                try {
                    final String agreementUrl = new JSONObject(response).optString("agreement_url", null);
                    if (!TextUtils.isEmpty(agreementUrl)) {
                        result = agreementUrl;
                        if (listener != null) {
                            final AgreementListener target = listener;
                            ConnectivityChecker.runOnUiThread(new Runnable() {
                                public void run() {
                                    target.onAgreementRequired(agreementUrl);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG, e);
                }
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                Logger.error(TAG, "agreement check failed: " + statusCode + " " + response);
            }
        });
    }

    /**
     * @return the agreement page the listener was given, or null when none was
     */
    public String getResult() {
        return result;
    }
}
