/*
 * Covers MyApplication's application-list requests: one page of the signed-in user's apps, the
 * lists of several users in one call, and an empty id list rejected before any request. A shared
 * params map fixes device, offset and limit for every test. Each callback stores its outcome in a
 * volatile field that the test waits on.
 */
package net.talveren.asdk.core.appinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TreeMap;
import java.util.List;
import java.util.Map;

import net.talveren.stub.ApiServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application lists of users, through ApiRequest, from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * A TreeMap iterates keys sorted as device, limit, offset, the order of the request line
     * asserted below; insertion order would be device, offset, limit.
     */
    private final Map<String, Object> params = new TreeMap<String, Object>();
    /**
     * Holds either the Object[] page from onSuccess or the Integer status from onFailure.
     */
    private volatile Object result;

    @Before
    public void signIn() {
        SignedIn.as("2001", 2);
        params.put(MyApplication.KEY_NAME_DEVICE, MyApplication.DEVICE_TYPE_ANDROID);
        params.put(MyApplication.KEY_NAME_OFFSET, 1);
        params.put(MyApplication.KEY_NAME_LIMIT, 1);
    }

    @Test
    public void listsTheSignedInUsersApplicationsAPageAtATime() {
        ApiServer.installApp("2001", "31", "first");
        ApiServer.installApp("2001", "32", "second");
        ApiServer.installApp("2001", "33", "third");
        MyApplication.loadApplicationList(params, new MyApplication.ListCallback() {
            public void onSuccess(int offset, boolean hasMore, int limit, AppInfo[] list) {
                result = new Object[] {offset, hasMore, limit, list};
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                result = statusCode;
            }
        });
        Wait.until(() -> result != null);
        Object[] page = (Object[]) result;
        // With offset 1 and limit 1 over apps 31, 32 and 33, the page starts at the second app,
        // "32", and hasMore is true because "33" remains.
        assertArrayEquals(new Object[] {1, true, 1}, new Object[] {page[0], page[1], page[2]});
        AppInfo[] list = (AppInfo[]) page[3];
        assertEquals("32", list[0].getAppId());
        assertEquals("https://apps.platform.example/32", list[0].getLink(AppInfo.LINK_URL));
        assertTrue(StandInServer.requests().contains(
                "GET os.platform.example/api/rest/@me/myapp?device=android&limit=1&offset=1"));
    }

    @Test
    public void listsSeveralUsersAtOnce() {
        ApiServer.installApp("2011", "31", "first");
        ApiServer.installApp("2011", "32", "second");
        ApiServer.installApp("2012", "41", "other");
        MyApplication.getMulti(new String[] {"2011", "2012"}, params, new MyApplication.MultiListCallback() {
            public void onSuccess(int offset, boolean hasMore, int limit, Map<String, AppInfo[]> entry) {
                result = entry;
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                result = statusCode;
            }
        });
        Wait.until(() -> result != null);
        Map<?, ?> entry = (Map<?, ?>) result;
        assertEquals("32", ((AppInfo[]) entry.get("2011"))[0].getAppId());
        // The shared offset 1 applies to each user: 2011's apps 31 and 32 yield "32", and 2012's
        // only app, "41", is skipped, leaving an empty array.
        assertEquals(0, ((AppInfo[]) entry.get("2012")).length);
    }

    @Test
    public void anEmptyIdListFailsBeforeSending() {
        int sent = StandInServer.requests().size();
        try {
            // The callback is null because the call is expected to throw
            // StringIndexOutOfBoundsException before any callback or request, which the unchanged
            // request count confirms.
            MyApplication.getMulti(new String[0], params, null);
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
            assertEquals(sent, StandInServer.requests().size());
        }
    }
}
