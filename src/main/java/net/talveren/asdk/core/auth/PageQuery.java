package net.talveren.asdk.core.auth;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ConnectivityChecker;

import org.json.JSONObject;

/**
 * Asks the platform whether the signed-in user has a page to see first (3-legged GET, with the
 * call's context). The answer is a JSON object naming the page under one key; without it there
 * is none. The page is kept, and onPage runs on the main thread.
 */
abstract class PageQuery {

    private final String tag;
    /**
     * Volatile: written on the request's thread, read by the caller's.
     */
    private volatile String page;

    PageQuery(String tag) {
        this.tag = tag;
    }

    /**
     * @param synchronous true to have the answer when this returns; the call must then be made
     *            off the main thread
     */
    void ask(String url, final String key, boolean synchronous) {
        // The call's context is appended to the query.
        new JsonRequests().postJsonWithHeaders(AuthContexts.appendContext(url), "get", null, synchronous,
                new ResponseCallback<String>() {
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        try {
                            // A missing key gives null. An empty value counts as no page, too.
                            final String found = new JSONObject(response).optString(key, null);
                            if (!TextUtils.isEmpty(found)) {
                                // Set before onPage is posted, so getPage() inside onPage already
                                // returns it.
                                page = found;
                                ConnectivityChecker.runOnUiThread(new Runnable() {
                                    public void run() {
                                        onPage(found);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(tag, e);
                        }
                    }

                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        // A failed request leaves page as it was and does not call onPage.
                        Logger.error(tag, "request failed: " + statusCode + " " + response);
                    }
                });
    }

    /**
     * Runs on the main thread when the answer names a page.
     */
    protected abstract void onPage(String url);

    /**
     * @return the page the answer named, or null when it named none (or the request failed)
     */
    String getPage() {
        return page;
    }
}
