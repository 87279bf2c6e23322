/*
 * Configures a popup web dialog for the authentication page. It gives the shared popup base its
 * web view client, its opened and closed event codes, and an endpoint made of the auth dialog URL
 * with a fresh auth context appended.
 */
package net.talveren.asdk.api.migration;

import android.content.Context;

import net.talveren.asdk.core.auth.AuthContexts;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

public class AuthWebDialog extends WebViewPopupDialog {

    public static final int OPENED_EVENT = 1;
    public static final int CLOSED_EVENT = 2;

    /**
     * Read once, when the class is first initialized.
     */
    private static final String ENDPOINT_BASE =
            ApiEndpoints.getAuthDialogUrl();

    private PopupDialogWebViewClient webViewClient;

    public AuthWebDialog(Context context) {
        super(context);
        mClassType = 107;
    }

    @Override
    protected void createWebViewClient() {
        // The client does nothing when the page signals a close through its scheme.
        webViewClient = new PopupDialogWebViewClient(getContext()) {
            @Override
            protected void onDialogClose(String scheme) {
                // Ignore
            }
        };
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED_EVENT;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED_EVENT;
    }

    @Override
    protected String getEndPoint() {
        // A new context is created on each call, so each endpoint lookup carries a different
        // context.
        return AuthContexts.append(ENDPOINT_BASE, AuthContexts.create());
    }
}
