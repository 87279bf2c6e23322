package net.talveren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

/**
 * What a test sees of the screens: the activities the app starts and the views on them.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper until the app starts an activity.
     *
     * @return the intent it was started with
     */
    public static Intent nextStarted() {
        AtomicReference<Intent> next = new AtomicReference<Intent>();
        // updateAndGet keeps the first intent found. Once one is taken off the queue, later polls
        // take no more, so no other started activity is lost.
        Wait.until(() -> next.updateAndGet(i -> i != null ? i
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next.get();
    }

    /**
     * @return the first view of the type on the activity's window, or null
     */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        // The search starts at the decor view, so it covers everything on the window.
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * @return the view, or the first view of the type under it, or null
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first in child order, and the view itself counts.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
