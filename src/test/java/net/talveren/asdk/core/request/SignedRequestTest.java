/*
 * Robolectric test for OAuth-signed requests, made through Core.updateLocalUser. UserResult writes
 * either grade N or failed plus the status into a shared AtomicReference, which Wait.until polls.
 * Before sign-in the call fails with status 0 and adds nothing to the server's log. After the
 * device id is fetched and the player signs in, the call returns that player's grade 3.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.session.DeviceInfo;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests signed with OAuth 1.0 through the request stack: 2-legged with the application's
 * key, 3-legged with the stored access token. The stand-in answers only requests whose
 * signature checks.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void requestsAreSignedWithTheApplicationKeyOrTheStoredToken() {
        // Counts the requests served so far, so the check below can show the failing call never
        // reached the server.
        int served = StandInServer.requests().size();
        AtomicReference<String> result = new AtomicReference<String>();
        Core.getInstance().updateLocalUser(new UserResult(result));
        Wait.until(() -> result.get() != null);
        // getAndSet(null) clears the reference, so the next wait cannot end on the old value.
        assertEquals("failed 0", result.getAndSet(null));
        assertEquals(served, StandInServer.requests().size());

        DeviceInfo.fetch(null);
        // The device id is fetched and awaited before the signed call.
        Wait.until(() -> DeviceInfo.getDeviceId() != null);

        SignedIn.as("1005", 3);
        Core.getInstance().updateLocalUser(new UserResult(result));
        Wait.until(() -> result.get() != null);
        assertEquals("grade 3", result.get());
    }

    private static final class UserResult implements GreeUser.GreeUserListener {
        private final AtomicReference<String> result;

        UserResult(AtomicReference<String> result) {
            this.result = result;
        }

        public void onSuccess(int statusCode, int totalResults, GreeUser[] users) {
            // Only the first user in the result is read.
            result.set("grade " + users[0].getUserGrade());
        }

        public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
            result.set("failed " + statusCode);
        }
    }
}
