/*
 * Checks that DeviceUser.load returns the users registered against this device's UUID. Two users
 * are signed in with grades 1 and 2 and registered to DeviceInfo.getUuid(). The test then waits
 * for the listener's array and inspects its second entry.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.session.DeviceInfo;
import net.talveren.stub.ApiServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The users who signed in on this device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUserTest {

    /**
     * Set once by whichever listener method runs; volatile, so a write from the thread that
     * delivers the result is seen by the waiting test.
     */
    private volatile DeviceUser[] users;

    @Test
    public void loadsTheUsersOfThisDevice() {
        SignedIn.as("3001", 1);
        SignedIn.as("3002", 2);
        ApiServer.addDeviceUser(DeviceInfo.getUuid(), "3001");
        ApiServer.addDeviceUser(DeviceInfo.getUuid(), "3002");
        DeviceUser.load(new DeviceUser.LoadListener() {
            public void onLoaded(int total, DeviceUser[] loaded) {
                users = loaded;
            }

            public void onLoadFailed(int statusCode, Map<String, List<String>> headers, String response) {
                // A failure stores an empty array rather than leaving null, which ends the wait
                // and fails on the length check.
                users = new DeviceUser[0];
            }
        });
        Wait.until(() -> users != null);
        assertEquals(2, users.length);
        assertEquals("3002", users[1].getId());
        assertEquals("2", users[1].getUserGrade());
    }
}
