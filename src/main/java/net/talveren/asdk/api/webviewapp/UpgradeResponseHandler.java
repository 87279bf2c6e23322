/*
 * Finishes an upgrade after the user-info refresh: a successful response reports "success" to the
 * page callback and a failure reports "fail". onSuccess casts the response to String and passes it
 * to handleSuccess, which ignores the status, the headers and the body.
 */
package net.talveren.asdk.api.webviewapp;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.request.ResponseCallback;

class UpgradeResponseHandler implements ResponseCallback { final UpgradeListener listener;

UpgradeResponseHandler(UpgradeListener listener) {
    this.listener = listener;
}

public void handleSuccess(int statusCode, Map<String, List<String>> header, String response) {
    final UpgradeRunnable runnable = listener.runnable;
    runnable.sendResult(runnable.params, true);
}

@Override
public void onFailure(int statusCode, Map header, String response) {
    final UpgradeRunnable runnable = listener.runnable;
    runnable.sendResult(runnable.params, false);
}

@Override
public void onSuccess(int statusCode, Map header, Object response) {
    // A non-String response makes this cast throw ClassCastException, so no result is sent.
    handleSuccess(statusCode, header, (String)response);
}
}
