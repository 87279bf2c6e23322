/*
 * Robolectric tests for the in-app popup that ClickableNotification shows, and for the dashboard
 * URLs that NotificationNavigator opens. Each test signs in and builds a plain Activity. show()
 * builds a MessageDescription with a message, icon, badge and intent, hands it to the injected
 * ClickableNotification, and returns the latest popup window from the application's shadow. The
 * tests check the popup's text, count and image, its position under ApiSettings, the started
 * dashboard intent after a tap, replacement by a second popup, and how the activity's window
 * events pass through.
 */
package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import net.talveren.asdk.api.ApiSettings;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-app notification popup, and where NotificationNavigator opens the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickableNotificationTest {
    /**
     * The activity that hosts the popups. One test swaps it for a WatchedActivity before calling
     * show.
     */
    private Activity activity;

    @Before
    public void signIn() {
        SignedIn.as("502", 2);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreSettings() {
        // The first test expects the popup at the top without setting this, so it is put back to
        // false after every test.
        ApiSettings.setNotificationsAtScreenBottom(false);
    }

    /**
     * The activity is passed both as the context and as the third argument. The returned popup is
     * the latest one shown, so after a second call it is the newer popup.
     */
    private PopupWindow show(int badge) {
        MessageDescription description = new MessageDescription(null, "フレンドから招待が届きました");
        description.setIcon(ResourceIds.getDrawableId("gree_notification_logo"));
        description.setBadge(badge);
        description.setIntent(new Intent());
        DependencyInjector.get(ClickableNotification.class).show(activity, description, activity);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(PopupWindow popup, String id) {
        // Looks up the view by its id name through ResourceIds and reads it as a TextView. The
        // count view is read this way too.
        return ((TextView) popup.getContentView().findViewById(ResourceIds.getIdResId(id))).getText().toString();
    }

    @Test
    public void popupShowsTheMessageAndATapOpensTheTimeline() {
        PopupWindow popup = show(5);
        assertTrue(popup.isShowing());
        assertEquals("フレンドから招待が届きました", text(popup, "gree_notificationMessageTextView"));
        // A badge of 5 is shown as is.
        assertEquals("5", text(popup, "gree_notificationCountImageView"));
        assertNotNull(((ImageView) popup.getContentView()
                .findViewById(ResourceIds.getIdResId("gree_notificationImageView"))).getDrawable());
        // The mask keeps only the vertical part of the gravity, since the value may carry
        // horizontal bits too.
        assertEquals(Gravity.TOP, gravity(popup) & Gravity.VERTICAL_GRAVITY_MASK);

        // A tap closes the popup and starts DashboardActivity on the game timeline with the header
        // off.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ApiEndpoints.getDashboardUrl() + "?action=ggp_timeline&filter=game&header=off",
                started.getStringExtra(DashboardContentFragment.DASHBOARD_URL_KEY));
    }

    @Test
    public void popupGoesToTheBottomWhenSetAndCapsItsCount() {
        ApiSettings.setNotificationsAtScreenBottom(true);
        PopupWindow popup = show(150);
        // A badge of 150 is above 99, so it is shown as 99+.
        assertEquals("99+", text(popup, "gree_notificationCountImageView"));
        assertEquals(Gravity.BOTTOM, gravity(popup) & Gravity.VERTICAL_GRAVITY_MASK);
        // A badge of 0 hides the count view entirely.
        assertEquals(View.GONE, show(0).getContentView()
                .findViewById(ResourceIds.getIdResId("gree_notificationCountImageView")).getVisibility());
    }

    /**
     * A second notification closes the first; the activity still gets its window's focus changes
     * while the popup watches, and the first touch after it.
     */
    @Test
    public void secondPopupReplacesTheFirstAndTheActivityKeepsItsEvents() {
        // WatchedActivity records its focus changes, so the test can see that the event reached
        // the activity while the popup was watching.
        WatchedActivity watched = Robolectric.buildActivity(WatchedActivity.class).setup().get();
        activity = watched;
        PopupWindow first = show(1);
        PopupWindow second = show(2);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        Window window = watched.getWindow();
        window.getCallback().onWindowFocusChanged(true);
        assertTrue(watched.focused);
        // After the first touch the window callback is the activity itself again, so the popup no
        // longer sits between the window and the activity.
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(watched, window.getCallback());
    }

    public static class WatchedActivity extends Activity {
        boolean focused;

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Keeps the latest focus state for the test to read.
            focused = hasFocus;
        }
    }

    @Test
    public void messageDetailNamesItsSender() {
        // info-key becomes the last path segment and from-uid the from parameter: k42 and 777 give
        // service/message/detail/k42?from=777.
        TreeMap<String, Object> extras = new TreeMap<String, Object>();
        extras.put("info-key", "k42");
        extras.put("from-uid", "777");
        NotificationNavigator.launch(activity, NotificationNavigator.TYPE_MESSAGE_DETAIL, extras, null);
        assertEquals(ApiEndpoints.webRootUrl() + "service/message/detail/k42?from=777",
                shadowOf(activity).getNextStartedActivity()
                        .getStringExtra(DashboardContentFragment.DASHBOARD_URL_KEY));
    }

    private static int gravity(PopupWindow popup) {
        // The popup's gravity lives in the WindowManager.LayoutParams of its root view, not of its
        // content view.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity;
    }
}
