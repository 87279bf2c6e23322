/*
 * Loads friend lists through ExternalUsersRequest and uploads a token with FacebookFriendsUpdater,
 * checking the answers against the friends added to ApiServer for the signed-in user 4001. The
 * listener stores either the friend array or the error body in result; load clears it, sends,
 * waits until it is set, and returns it, so each load sees only its own answer.
 */
package net.talveren.asdk.core.externalsocialgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.externalsocialgraph.request.ExternalUsersRequest;
import net.talveren.stub.ApiServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signed-in user's friends on the platform and on other services.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalFriendsTest {

    /**
     * An ExternalFriend[] on success or the response body on error; null means no answer yet.
     */
    private volatile Object result;

    private final ExternalFriendsListeners.Listener listener = new ExternalFriendsListeners.Listener() {
        public void onFriendsLoaded(int offset, boolean hasMore, int limit, ExternalFriend[] entry) {
            result = entry;
        }

        public void onError(int responseCode, Map<String, List<String>> headers, String response) {
            result = response;
        }
    };

    @Before
    public void signIn() {
        SignedIn.as("4001", 2);
        // One friend is added under each of two types, 4002 and 4003.
        ApiServer.addFriend("4001", "greefriends", "4002", "two");
        ApiServer.addFriend("4001", "facebook", "4003", "three");
    }

    private Object load(int type) {
        return load(type, 10);
    }

    private Object load(int type, int limit) {
        result = null;
        // The call returns false when it refuses without sending; true means the listener will be
        // called.
        assertTrue(new ExternalUsersRequest().getExternalFriends(type, 0, limit, listener));
        Wait.until(() -> result != null);
        return result;
    }

    @Test
    public void listsFriendsOfEachTypeFacebookOnceItsTokenIsUploaded() {
        ExternalFriend[] platform = (ExternalFriend[]) load(ExternalFriend.TYPE_GREE);
        assertEquals("4002", platform[0].getUserId());
        assertEquals(ExternalFriend.TYPE_GREE, platform[0].getType());

        // Before a token is uploaded, TYPE_FACEBOOK answers with an error body saying type 2 is
        // empty.
        assertEquals("Type 2 is empty.", load(ExternalFriend.TYPE_FACEBOOK));
        final boolean[] uploaded = new boolean[1];
        // update returns true when it sends the token; the wait then holds until onSuccess runs,
        // after which the friend 4003 is listed.
        assertTrue(new FacebookFriendsUpdater().update("fb-token", ExternalFriend.TYPE_FACEBOOK,
                new FacebookFriendsUpdater.UpdateCallback() {
                    public void onSuccess() {
                        uploaded[0] = true;
                    }

                    public void onFailure(int code, Map<String, List<String>> headers, String response) {
                    }
                }));
        Wait.until(() -> uploaded[0]);
        assertEquals("4003", ((ExternalFriend[]) load(ExternalFriend.TYPE_FACEBOOK))[0].getUserId());
    }

    /**
     * An answer without friends, such as the server's error for a limit of 0, ends in onError.
     */
    @Test
    public void answerWithoutAnEntryIsAnError() {
        // A limit of 0 gets an error body containing "invalid params", which reaches onError.
        assertTrue(((String) load(ExternalFriend.TYPE_GREE, 0)).contains("invalid params"));
    }

    @Test
    public void refusesAnInvalidTypeAndANullTokenWithoutSending() {
        // Type 7 and a null token are both refused with false, and StandInServer records no new
        // request.
        int sent = StandInServer.requests().size();
        assertFalse(new ExternalUsersRequest().getExternalFriends(7, 0, 10, listener));
        assertFalse(new FacebookFriendsUpdater().update(null, ExternalFriend.TYPE_FACEBOOK, null));
        assertEquals(sent, StandInServer.requests().size());
    }
}
