package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.core.session.ApiEndpoints;

/**
 * Asks the platform, right after sign-in, whether the user must confirm the sign-in on a page
 * (3-legged GET). The answer is a JSON object whose "confirm_uri" names that page; without one no
 * confirmation is needed.
 */
public class SsoConfirmRequest extends PageQuery {

    public interface ConfirmListener {
        void onConfirmRequired(String uri);
    }

    private boolean synchronous = false;
    private ConfirmListener listener;

    public SsoConfirmRequest(Context context) {
        // The context argument is not kept or passed on.
        super("SsoConfirmRequest");
    }

    /**
     * A synchronous request, made off the main thread, has its answer when execute returns.
     */
    public SsoConfirmRequest setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
        return this;
    }

    /**
     * The listener runs on the main thread.
     */
    public SsoConfirmRequest setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        // The "confirm_uri" member of the answer is the page. With synchronous left false, execute
        // can return before the answer arrives.
        ask(ApiEndpoints.getSsoConfirmUrl(), "confirm_uri", synchronous);
    }

    @Override
    protected void onPage(String url) {
        // With no listener the page is still read through getConfirmUri.
        if (listener != null) {
            listener.onConfirmRequired(url);
        }
    }

    /**
     * @return the confirmation page, or null when none is needed (or the request failed)
     */
    public String getConfirmUri() {
        return getPage();
    }
}
