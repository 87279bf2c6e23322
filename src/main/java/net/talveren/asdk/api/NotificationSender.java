/*
 * Wraps a PushMessageSender. The constructor sets the body and recipients, setParameters adds
 * extra parameters, and setCallback performs the send, adapting the push sender's callback to
 * SendCallback. Extra parameters therefore have to be set before setCallback is called.
 */
package net.talveren.asdk.api;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.notifications.push.PushMessageSender;

public class NotificationSender {
    private static final String TAG = "NotificationSender";

    private PushMessageSender request;

    /**
     * The success call carries nothing, while the failure call receives the status code, response
     * headers and body unchanged.
     */
    public interface SendCallback {
        void onSuccess();

        void onFailure(int statusCode, Map<String, List<String>> headers, String body);
    }

    public NotificationSender(String body, String[] recipients) {
        request = new PushMessageSender();
        Logger.debug(TAG, "set body : " + body);
        Logger.debug(TAG, "set recipients : " + recipients);
        request.setBody(body).setRecipients(recipients);
    }

    public void setParameters(Map<String, Object> parameters) {
        request.setExtraParams(parameters);
    }

    /**
     * Calling this sends the request, and a null callback still sends but discards the outcome.
     */
    public void setCallback(final SendCallback callback) {
        request.send(new PushMessageSender.SendCallback() {

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders,
                                  String body) {
                // The status, headers and body of a success are dropped here, because
                // SendCallback.onSuccess takes no arguments.
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> responseHeaders,
                                  String body) {
                if (callback != null) callback.onFailure(statusCode, responseHeaders, body);
            }

        });
    }

}
