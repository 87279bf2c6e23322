/*
 * Handles 301, 302 and 303 responses by storing their cookies and passing the Location target to a
 * RedirectListener instead of the callback. Any other status falls through to
 * DefaultResponseHandler. A redirect without a Location header is reported as a 412 failure.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;

import net.talveren.asdk.core.storage.CookieHelper;

public class RedirectResponseHandler<T> extends DefaultResponseHandler<T> {

    public interface RedirectListener {
        public void onRedirect(String uri);
    }

    private RedirectListener listener;

    public RedirectResponseHandler(ResponseCallback<T> callback, RedirectListener redirectListener) {
        super(callback);
        this.listener = redirectListener;
    }

    @Override
    public void handleResponse(Response<T> response) {
        if (response == null) {
            notifyFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, null, "holder is null");
            return;
        }

        // Only plain Responses are wrapped and checked; one that is already a RedirectResponse
        // skips cookie storage and goes to the default handling, where a 3xx code counts as
        // success.
        if (!(response instanceof RedirectResponse)) {
            RedirectResponse<T> redirectResponse = new RedirectResponse<T>(response);
            // Cookies are stored for every wrapped response, before the status is examined, not
            // only for redirects.
            CookieHelper.storeCookies(redirectResponse.getHeaders());
            switch (redirectResponse.getStatusCode()) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                String location = redirectResponse.getLocation();
                if (location != null) {
                    RedirectListener listener = this.listener;
                    if (listener != null) {
                        listener.onRedirect(location);
                    }
                } else {
                    notifyFailure(HttpURLConnection.HTTP_PRECON_FAILED, null, null, "Response had no location for redirection.");
                }
                // Returning here skips super, so the callback hears nothing for a redirect that
                // has a location.
                return;

            default:
                // Other status codes are handled by the default handler
            }
        }
        super.handleResponse(response);
    }

}
