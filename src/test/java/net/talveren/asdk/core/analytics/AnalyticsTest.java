/*
 * Exercises the SDK's reporting paths against ApiServer and StandInServer. It checks that an event
 * tracked while signed in reaches the server, and that nothing is sent with no sign-in. It checks
 * that a debug configuration writes the performance log to the external documents directory, and
 * that an install-referrer broadcast is forwarded. Each test sets up its own sign-in and server
 * state, then polls with Wait.until for the expected effect.
 */
package net.talveren.asdk.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.analytics.performance.AnalyticsEvents;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceRecorder;
import net.talveren.asdk.core.analytics.referrer.ReferrerReceiver;
import net.talveren.stub.ApiServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the SDK reports of its use: analytics events, the performance log, the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsWaitForTheSignInThenGoToTheServer() {
        // The event is tracked before Analytics.start() is called, and the wait below still
        // expects it at the server, matched on both its name and its user_id param.
        SignedIn.as("5001", 2);
        Analytics.track("pg", "https://games.platform.example/x", "in_game_notification",
                Collections.singletonMap("user_id", "5001"));
        Analytics.start();
        Wait.until(() -> ApiServer.analyticsEvents.stream()
                .anyMatch(event -> event.get("name").getAsString().equals("https://games.platform.example/x")
                        && event.getAsJsonObject("params").get("user_id").getAsString().equals("5001")));
    }

    @Test
    public void anUploadWithoutASignInReachesNoServer() throws Exception {
        StandInServer.start();
        // Counting the requests already seen lets the final assertion demand zero new ones instead
        // of an absolute total.
        int sent = StandInServer.requests().size();
        Analytics.start();
        Analytics.track("pg", "https://games.platform.example/y", "menu", null);
        // An absence cannot be awaited, so a fixed 300 ms pause gives any send time to happen
        // before clear() and the count comparison.
        Thread.sleep(300);
        Analytics.clear();
        assertEquals(sent, StandInServer.requests().size());
    }

    @Test
    public void theDebugBuildWritesThePerformanceLog() throws Exception {
        ApiStrings.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration,
                Collections.<String, Object>singletonMap("debug", "true"));
        // The device is on WiFi, as a device names its network.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is set through reflection because NetworkInfo has no public setter for its
        // type name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        PerformanceRecorder recorder = DependencyInjector.get(PerformanceRecorder.class);
        // The stored debug value is set to null before anything is recorded, yet the log is still
        // expected below.
        ConfigStore.put("debug", null);
        PerformanceData data = recorder.createData(AnalyticsEvents.ScreenType.OPEN);
        recorder.record(data, "accesstoken_get_start");
        recorder.flush(data);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // The file must also be non-empty, since it can be listed in the directory before anything
        // has been written to it.
        Wait.until(() -> dir.list().length > 0 && new File(dir, dir.list()[0]).length() > 0);
        String log = new String(Files.readAllBytes(new File(dir, dir.list()[0]).toPath()), StandardCharsets.UTF_8);
        assertTrue(dir.list()[0].startsWith("log.performance."));
        // The log has to begin with the OPEN screen type's index and a comma; passing the log as
        // the message prints it if the check fails.
        assertTrue(log, log.startsWith(AnalyticsEvents.ScreenType.OPEN.getIndex() + ","));
    }

    @Test
    public void theInstallReferrerIsReported() {
        StandInServer.start();
        // The receiver is invoked directly with the install-referrer action, and the referrer
        // text, including its "&", must reach ApiServer.referrers unchanged.
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&b"));
        Wait.until(() -> ApiServer.referrers.contains("utm_source=a&b"));
    }
}
