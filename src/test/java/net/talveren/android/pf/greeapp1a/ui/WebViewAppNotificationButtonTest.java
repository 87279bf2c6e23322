/*
 * Checks the notification button against the notification server: the badge count, its cap at 99,
 * the tap, and the start of a user stored from an earlier process. SignedIn.as signs a user in
 * with a grade, and NotificationServer holds unread counts per user and category.
 * NotificationCenter.refresh or an AuthActivity start fetches them, and the button updates
 * countText later, hence the Wait.until calls.
 */
package net.talveren.android.pf.greeapp1a.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.talveren.android.pf.greeapp1a.AuthActivity;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.asdk.core.notifications.NotificationCenter;
import net.talveren.asdk.core.notifications.ui.NotificationNavigator;
import net.talveren.stub.NotificationServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's notification button: the badge counts the platform's unread notifications of
 * categories 0 and 3, and a tap opens the notification list; a new start of a user known from an
 * earlier one fetches them at once.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppNotificationButtonTest {

    @Test
    public void badgeShowsUnreadCountsAndTapOpensTheList() {
        SignedIn.as("501", 2);
        NotificationServer.addUnread("501", 0, 60);
        NotificationServer.addUnread("501", 3, 39);
        // Category 1 is added to show it is left out: the badge shows 60 + 39 = 99.
        NotificationServer.addUnread("501", 1, 7);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewAppNotificationButton button = new WebViewAppNotificationButton(activity);
        // Before any fetch the badge is invisible.
        assertEquals(View.INVISIBLE, button.badgeButton.getVisibility());

        NotificationCenter center = DependencyInjector.get(NotificationCenter.class);
        center.refresh(null);
        Wait.until(() -> button.countText.getVisibility() == View.VISIBLE);
        assertEquals("99", button.countText.getText().toString());
        // While a count shows, infoButton stays invisible.
        assertEquals(View.INVISIBLE, button.infoButton.getVisibility());

        // One more unread makes 100, which shows as 99+.
        NotificationServer.addUnread("501", 3, 1);
        center.refresh(null);
        Wait.until(() -> "99+".equals(button.countText.getText().toString()));

        button.badgeButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        // The tap opens the dashboard at the notification timeline URL.
        assertEquals(NotificationNavigator.timelineUrl(),
                started.getStringExtra(DashboardContentFragment.DASHBOARD_URL_KEY));
    }

    @Test
    public void aNewStartShowsTheCountsOfTheUserKnownFromTheLastUntilLogout() {
        SignedIn.as("502", 1);
        NotificationServer.addUnread("502", 0, 57);
        NotificationServer.addUnread("502", 3, 22);
        // The counted categories give 57 + 22 = 79; category 1's 9 is left out.
        NotificationServer.addUnread("502", 1, 9);
        Core.getInstance().updateLocalUser(null);
        // The fetch stores the local user, which the new Core below finds.
        Wait.until(() -> Core.getInstance().getLocalUser() != null);
        // A new process: Core, which knows the user, is made again; the token stays stored.
        Core.initialize(RuntimeEnvironment.getApplication());
        // The new Core knows the user's grade 1 before any fetch.
        assertEquals(1, Core.getInstance().getLocalUser().getUserGrade());
        WebViewAppNotificationButton button =
                new WebViewAppNotificationButton(Robolectric.buildActivity(Activity.class).setup().get());
        Robolectric.buildActivity(AuthActivity.class).setup();
        // After AuthActivity starts, the button reaches 79 for the stored user.
        Wait.until(() -> "79".equals(button.countText.getText().toString()));

        DependencyInjector.get(AuthService.class).logout();
        Core.initialize(RuntimeEnvironment.getApplication());
        // After logout a new Core has no local user.
        assertNull(Core.getInstance().getLocalUser());
    }
}
