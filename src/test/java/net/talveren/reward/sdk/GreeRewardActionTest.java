/*
 * Sends one action report through GreeRewardAction from the application and runs the main looper
 * until RewardServer records a new report, then checks its fields.
 */
package net.talveren.reward.sdk;

import static org.junit.Assert.assertEquals;

import net.talveren.stub.RewardServer;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An action report sent as an app sends it, and taken by the reward server.
 */
@RunWith(RobolectricTestRunner.class)
public class GreeRewardActionTest {

    @Test
    public void actionReportReachesRewardServer() {
        StandInServer.start();
        // Counting first means reports from earlier tests in the same process are ignored; the new
        // report is read at index before.
        int before = RewardServer.reports().size();
        new GreeRewardAction(RuntimeEnvironment.getApplication(), "301", "standinRewardKey301", 5).send();
        Wait.until(() -> RewardServer.reports().size() > before);
        String[] report = RewardServer.reports().get(before);
        assertEquals("301", report[0]);
        assertEquals("5", report[1]);
        // Only the length of the third field is checked.
        assertEquals(40, report[2].length());
    }
}
