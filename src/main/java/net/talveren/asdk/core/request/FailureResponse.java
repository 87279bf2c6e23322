package net.talveren.asdk.core.request;

import net.talveren.asdk.core.Logger;

/**
 * The body the platform sends with a failed call: {"code": ..., "message": "..."}.
 */
public class FailureResponse {

    private static final String LOG_TAG = "FailureResponse";

    private int code;

    private String message;

    /**
     * Reports the platform's error in the SDK's log.
     */
    public void handleError() {
        // Fields never set appear in the line as 0 and "null".
        Logger.error(LOG_TAG, "API error " + code + ": " + message);
    }
}
