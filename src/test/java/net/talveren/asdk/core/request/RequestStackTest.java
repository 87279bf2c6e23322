/*
 * Robolectric tests that send unsigned requests through JsonRequests, StringRequests,
 * ImageRequests and JsonRequestSender to StandInServer, which starts before each test. They also
 * check how RequestBuilder appends query parameters. Requests finish asynchronously, so each test
 * waits with Wait.until on a field its callback sets. It then checks the status, the body and the
 * server's request log.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.request.RequestConstants.HttpMethod;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unsigned requests through the SDK's request stack to the stand-in server and back.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestStackTest {

    /**
     * What a request's callback was given.
     */
    static class Result implements ResponseCallback<String> {
        /**
         * These fields are volatile so that values written by the callback are visible to the test
         * thread that polls them, whichever thread the callback runs on.
         */
        volatile Integer status;
        volatile String body;
        volatile boolean failed;

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, String data) {
            body = data;
            // status is set last because the tests wait on status != null. This way body is
            // already in place when the wait ends.
            status = statusCode;
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, String data) {
            failed = true;
            body = data;
            // failed and body are set before status for the same reason.
            status = statusCode;
        }
    }

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void jsonRequestGoesAndComesBack() {
        Result result = new Result();
        new JsonRequests().postJsonUnauthenticated(ApiEndpoints.getBirthVerifyUrl(), 1,
                "{\"target_user_mail\":\"a@b.example\",\"birth\":{\"year\":\"1990\",\"month\":\"03\",\"day\":\"07\"}}",
                false, result);
        Wait.until(() -> result.status != null);
        assertEquals(200, (int) result.status);
        assertEquals("{\"target_user_mail\":\"a@b.example\",\"verified\":true}", result.body);
        // The server logs each request as its method, host and path.
        assertTrue(StandInServer.requests().contains("POST id.platform.example/api/birth_verify"));
    }

    @Test
    public void textRequestGoesAndComesBack() {
        Result result = new Result();
        StringRequests.fetchText(ApiEndpoints.getLogoutUrl(), "get", false, null, null, result);
        Wait.until(() -> result.status != null);
        assertEquals(200, (int) result.status);
        assertEquals("logged out", result.body);
    }

    @Test
    public void clientErrorReachesOnFailure() {
        Result result = new Result();
        // Without a birth field the server answers 400, which reaches onFailure rather than
        // onSuccess.
        new JsonRequests().postJsonUnauthenticated(ApiEndpoints.getBirthVerifyUrl(), 1,
                "{\"target_user_mail\":\"a@b.example\"}", false, result);
        Wait.until(() -> result.status != null);
        assertTrue(result.failed);
        assertEquals(400, (int) result.status);
    }

    @Test
    public void queryParametersFollowThePathOrTheQuery() {
        Map<String, String> query = Collections.singletonMap("a", "1");
        // A URL without a query gets ?a=1. One that already has x=2 gets &a=1 after it.
        assertEquals("https://id.platform.example/logout?a=1",
                new RequestBuilder("https://id.platform.example/logout", HttpMethod.GET).appendQuery(query).getUrl());
        assertEquals("https://id.platform.example/logout?x=2&a=1",
                new RequestBuilder("https://id.platform.example/logout?x=2", HttpMethod.GET).appendQuery(query).getUrl());
    }

    @Test
    public void imagesComeBackAsBitmaps() {
        final Bitmap[] image = new Bitmap[1];
        // The server returns a 4 by 3 PNG, which should arrive decoded to those dimensions.
        new ImageRequests().loadImageUnauthenticated("https://os.platform.example/img/4x3.png", 0, null,
                new ResponseCallback<Bitmap>() {
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, Bitmap data) {
                        image[0] = data;
                    }

                    // onFailure records nothing, so only a decoded image ends the wait below.
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String data) {
                    }
                });
        Wait.until(() -> image[0] != null);
        assertEquals(4, image[0].getWidth());
        assertEquals(3, image[0].getHeight());
    }

    @Test
    public void theJsonSenderPostsItsBody() {
        // Signs in first; the sender then posts to a REST path under the API URL.
        SignedIn.as("8001", 2);
        Result result = new Result();
        new JsonRequestSender().postJson(ApiEndpoints.getApiUrl("user/me/friends/facebook/:update"), 1,
                new HashMap<String, String>(Collections.singletonMap("X-Test", "yes")), "{\"token\":\"t\"}",
                false, result);
        Wait.until(() -> result.status != null);
        assertEquals(200, (int) result.status);
        assertTrue(StandInServer.requests().contains("POST os.platform.example/api/rest/user/me/friends/facebook/:update"));
    }
}
