/*
 * Carries out a page's request to raise the user's grade. The activity posts it to the UI thread.
 * run stops the current page load, reads target_grade and service_code from the command parameters
 * and asks the auth service for the upgrade. The UpgradeListener it creates reports every outcome
 * back through sendResult, which calls the page's JavaScript callback.
 */
package net.talveren.asdk.api.webviewapp;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeRunnable implements Runnable {
    final WebViewAppActivity.SoundCommandListener soundListener;
    final JSONObject params;
    final CommandInterface command;

    UpgradeRunnable(final WebViewAppActivity.SoundCommandListener listener, final JSONObject data, final CommandInterface ci) {
        this.soundListener = listener;
        this.params = data;
        this.command = ci;
    }

    /**
     * Builds {"result":"success"} or {"result":"fail"}, and adds callback_url only on success when
     * the parameters contain one. It then calls the callback named by "callback". If "callback" is
     * missing, the JSONException is printed and the page gets no reply.
     */
    final void sendResult(final JSONObject data, final boolean result) {
        JSONObject paramsJson = new JSONObject();

        try {
            paramsJson.put("result", (result ? "success" : "fail"));
            if (result && data.has("callback_url")) {
                paramsJson.put("callback_url", data.getString("callback_url"));
            }
            command.executeCallback(data.getString("callback"), paramsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
    	soundListener.activity.webView.stopLoading();
        // Stays 0 when target_grade is absent or not an integer; for example "abc" throws, the
        // exception is printed and 0 is kept.
        int targetGrade = 0;

        if (params.has("target_grade")) {
            try {
                targetGrade = Integer.parseInt(params.getString("target_grade"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stays null when service_code is missing; the upgrade request still goes ahead with null.
        String serviceCode = null;
        try {
            serviceCode = params.getString("service_code");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DependencyInjector.get(AuthService.class).upgradeGrade(soundListener.activity.getApplicationContext(), targetGrade, serviceCode, new UpgradeListener(this), null);
    }
}
