/*
 * Delivers string responses and, on failure, hands the callback the error message and body joined
 * by a colon instead of the body alone.
 */
package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

public class StringResponseHandler extends DefaultResponseHandler<String> {

    public StringResponseHandler(ResponseCallback<String> callback) {
        super(callback);
    }

    @Override
    protected void notifyFailure(int code, Map<String, List<String>> headers, String response, String errorMessage) {
        if (callback != null) {
            // Example: reason "Not Found" with a null body gives "Not Found:null".
            callback.onFailure(code, headers, errorMessage + ":" + response); 
        }
    }

}
