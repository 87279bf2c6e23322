/*
 * Stand-in for BillingResult of Google Play Billing (com.android.billingclient), which is not on
 * Maven Central: the response code and debug message of one billing call.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /**
     * @return 0 OK, 1 canceled by the user, 7 item already owned, 8 item not owned
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
