/*
 * Tests DashboardActivity through DashboardPage: which URL a launch or a notification opens, which
 * URLs are replaced by the dashboard home, and how back and pop_view walk the dashboard's own
 * history. Commands are sent by name with a JSON string, and page.url() is checked after each
 * step.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.notifications.ui.NotificationNavigator;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard opened at a URL, the URLs it refuses, and its own history.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private static final String FRIENDS = "https://games.platform.example/dashboard/friends";

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void opensTheTimelineFromANotificationAndTheUrlOfALaunch() {
        SignedIn.as("u1", 2);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // launchTimeline must report true, and the intent it started opens the timeline URL with
        // ggp_timeline, the game filter and header=off.
        assertTrue(NotificationNavigator.launchTimeline(host));
        DashboardPage page = new DashboardPage(shadowOf(host).getNextStartedActivity());
        assertEquals(ApiEndpoints.getDashboardUrl() + "?action=ggp_timeline&filter=game&header=off",
                page.url());

        // Launched again while on top, the dashboard opens the new URL; back returns.
        DashboardActivity.launch(host, FRIENDS, true, null, null);
        // The second intent goes to newIntent on the same controller, reaching the running
        // dashboard rather than a new one, so the timeline stays in its history.
        page.controller.newIntent(shadowOf(host).getNextStartedActivity());
        assertEquals(FRIENDS, page.url());
        page.back();
        assertEquals(NotificationNavigator.timelineUrl(), page.url());
        assertFalse(page.activity.isFinishing());
        // The first back returns to the timeline; the second, with no history left, finishes the
        // activity.
        page.back();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void urlsOutsideThePlatformOpenTheHome() {
        // A host that only begins with the platform's games host, and a javascript: URL, both open
        // the dashboard home instead.
        assertEquals(ApiEndpoints.getDashboardUrl(),
                DashboardPage.open("https://games.platform.example.evil.example/").url());
        DashboardPage page = DashboardPage.open("javascript:alert(1)");
        assertEquals(ApiEndpoints.getDashboardUrl(), page.url());

        // push_view_with_url takes a plain http platform URL but falls back to home for an outside
        // host. invite_external_user reads an upper-case "URL" key and falls back for a file: URL.
        page.send("push_view_with_url", "{\"url\":\"http://sns.platform.example/x\"}");
        assertEquals("http://sns.platform.example/x", page.url());
        page.send("push_view_with_url", "{\"url\":\"https://evil.example/\"}");
        assertEquals(ApiEndpoints.getDashboardUrl(), page.url());
        page.send("invite_external_user", "{\"URL\":\"file:///sdcard/invite.html\"}");
        assertEquals(ApiEndpoints.getDashboardUrl(), page.url());
        page.send("invite_external_user", "{\"URL\":\"https://sns.platform.example/invite\"}");
        assertEquals("https://sns.platform.example/invite", page.url());
    }

    /**
     * Back and pop_view undo one step at a time: a sub-navigation choice, then each page, the
     * pages of views (after "#") coming back as a query; with nothing left the dashboard closes.
     */
    @Test
    public void backUndoesSubNavigationThenPages() {
        DashboardPage page = DashboardPage.open(ApiEndpoints.getDashboardUrl());
        page.send("push_view", "{\"view\":\"profile\",\"user_id\":\"u3\"}");
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=profile&user_id=u3", page.url());
        page.send("push_view_with_url", "{\"url\":\"" + FRIENDS + "\"}");
        page.send("set_sub_navi", "{\"items\":[{\"label\":\"All\",\"view\":\"friends_all\",\"selected\":true},"
                + "{\"label\":\"New\",\"view\":\"friends_new\",\"params\":{\"days\":7}}]}");
        LinearLayout subNavi = page.activity.findViewById(ResourceIds.getIdResId("gree_dashboard_sub_navi"));
        // contents_ready comes before the click on the second item, New, whose view and days param
        // become the fragment view=friends_new&days=7.
        page.send("contents_ready", "{}");
        subNavi.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=friends_new&days=7", page.url());

        page.back();
        // Back restores friends_all, the item marked selected; the next pop_view returns to the
        // profile page and empties the sub-navigation bar.
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=friends_all", page.url());
        page.send("pop_view", "{}");
        assertEquals(ApiEndpoints.getBaseUrl() + "?view=profile&user_id=u3", page.url());
        assertEquals(0, subNavi.getChildCount());
        page.back();
        assertEquals(ApiEndpoints.getDashboardUrl(), page.url());
        page.send("pop_view", "{}");
        assertTrue(page.activity.isFinishing());
    }
}
