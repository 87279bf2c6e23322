/*
 * Checks NotificationSender against the notification server's outbox. A send to a known player is
 * stored with its sender, body, recipients and extra parameters, and a send naming an unknown
 * player fails with status 400 and stores nothing. send() builds the sender, sets its parameters
 * and callback, then waits for the callback to report.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.talveren.stub.NotificationServer;
import net.talveren.stub.PlatformServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push messages sent to other players through the platform's outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSenderTest {

    /**
     * What the send reported: "success", or the failure's status.
     */
    static class Result implements NotificationSender.SendCallback {
        /**
         * volatile, since the callback may run on another thread than the test waiting on this
         * field.
         */
        volatile String outcome;

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
            outcome = "failure " + statusCode;
        }
    }

    @Before
    public void signIn() {
        // 503 is the signed-in sender; 504 is a known player to send to.
        SignedIn.as("503", 2);
        PlatformServer.addUser("504", 1);
    }

    private static String send(String... recipients) {
        Result result = new Result();
        NotificationSender sender = new NotificationSender("一緒に遊ぼう", recipients);
        sender.setParameters(Collections.<String, Object>singletonMap("badge", 1));
        sender.setCallback(result);
        Wait.until(() -> result.outcome != null);
        return result.outcome;
    }

    @Test
    public void messageReachesTheOutbox() {
        assertEquals("success", send("504"));
        // The newest outbox entry is the one just sent.
        JsonObject sent = NotificationServer.outbox.get(NotificationServer.outbox.size() - 1);
        assertEquals("503", sent.get("sender").getAsString());
        assertEquals("一緒に遊ぼう", sent.get("body").getAsString());
        assertEquals("504", sent.getAsJsonArray("recipients").get(0).getAsString());
        assertEquals(1, sent.get("badge").getAsInt());
    }

    @Test
    public void refusedSendReportsFailure() {
        int kept = NotificationServer.outbox.size();
        // One unknown recipient fails the whole send, so the outbox keeps its size.
        assertEquals("failure 400", send("504", "no-such-player"));
        assertEquals(kept, NotificationServer.outbox.size());
    }
}
