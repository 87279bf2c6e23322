/*
 * Extends ResponseCallback with a hook that receives a redirect's target URI.
 */
package net.talveren.asdk.core.request;

public interface RedirectCallback<T> extends ResponseCallback<T> {
    public void onRedirect(String uri);
}
