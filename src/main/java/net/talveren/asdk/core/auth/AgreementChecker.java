package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Asks the platform whether the signed-in user has still to agree to the terms of use (3-legged
 * GET). The answer is a JSON object whose "agreement_url" names the agreement page; without one
 * nothing is to be agreed. check() blocks, so it is called off the main thread.
 */
public class AgreementChecker extends PageQuery {

    public interface AgreementListener {
        void onAgreementRequired(String url);
    }

    private boolean forced = false;
    private AgreementListener listener;

    public AgreementChecker(Context context) {
        super("AgreementChecker");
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
        // Without force, a user who agreed in this process is not asked again.
        if (!forced && SetupActivity.isAgreed()) {
            return;
        }
        // Synchronous, so getResult() already holds the answer when check() returns. The listener,
        // though, is posted to the main thread and may run later.
        ask(ApiEndpoints.getAgreementUrl(), "agreement_url", true);
    }

    @Override
    protected void onPage(String url) {
        if (listener != null) {
            listener.onAgreementRequired(url);
        }
    }

    /**
     * @return the agreement page the listener was given, or null when none was
     */
    public String getResult() {
        return getPage();
    }
}
