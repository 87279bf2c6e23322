/*
 * Drives the emoji palette of PostingActivity, reached by sending show_input_view with useEmoji to
 * a dashboard opened through DashboardPage. It checks tab and page counts, the page indicator,
 * emoji entered as markup with an image span, deletion with the delete key, and the recent emoji
 * read back through EmojiDashboardModel. The palette field is set inside the test once the emoji
 * button has been pressed, and the helpers view, page, tap and activeDot all read through it, so
 * they can only be used after that assignment. Each tap idles the main looper so adapter and pager
 * changes have landed before the next assertion.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The emoji palette of the posting screen: tabs, pages with their indicator, emoji put into the
 * text and taken out again, and the recent emoji kept.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiPaletteViewTest {

    /**
     * Taken from the emoji container's first child after the emoji button is pressed; null before
     * that, so every helper below would throw if called earlier.
     */
    private EmojiPaletteView palette;

    private View view(String id) {
        return palette.findViewById(ResourceIds.getIdResId(id));
    }

    /**
     * @return the emoji page on show
     */
    private GridView page() {
        // The page on show is the pager child whose left edge equals the pager's horizontal
        // scroll, so other children the pager keeps laid out beside it don't match.
        ViewPager pager = (ViewPager) view("gree_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        // Reached when no child lines up with the scroll, for example before layout or part-way
        // through a scroll.
        throw new AssertionError("no page on show");
    }

    private void tap(GridView grid, int position) {
        // Calling performItemClick with the child view, the position and the adapter's id runs the
        // grid's item click listener as a tap would; getChildAt(position) requires that item to be
        // laid out.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int activeDot() {
        LinearLayout dots = (LinearLayout) view("gree_page_indicator");
        // A dot counts as active when its drawable was created from the active-indicator resource;
        // the first such index is returned, or -1 when no dot matches.
        int active = ResourceIds.getDrawableId("gree_emoji_palette_page_indicator_active");
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == active) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void emojiArePickedFromTabsAndPagesAndDeletedWhole() {
        // The server must be running before the dashboard opens and loads its URL.
        StandInServer.start();
        DashboardPage dashboard = DashboardPage.open(ApiEndpoints.getDashboardUrl());
        dashboard.send("show_input_view", "{\"type\":\"text\",\"callback\":\"onPost\",\"useEmoji\":true}");
        PostingActivity posting = dashboard.screen(PostingActivity.class);
        EditText text = posting.findViewById(ResourceIds.getIdResId("gree_posting_text"));
        // The caret sits after "a", so the emoji goes in after it and the delete key works on what
        // comes before the caret.
        text.setText("a");
        text.setSelection(1);
        posting.findViewById(ResourceIds.getIdResId("gree_posting_emoji_button")).performClick();
        // The palette only exists once the emoji button has been pressed, as the first child of
        // the emoji container.
        palette = (EmojiPaletteView) ((ViewGroup) posting.findViewById(
                ResourceIds.getIdResId("gree_posting_emoji_container"))).getChildAt(0);
        assertEquals(View.VISIBLE, palette.getVisibility());
        ViewPager pager = (ViewPager) view("gree_pager");
        GridView tabs = (GridView) view("gree_tab_group");
        // Before any tab is tapped there are six tabs, five pages, one dot per page, and the first
        // dot is active.
        assertEquals(6, tabs.getAdapter().getCount());
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) view("gree_page_indicator")).getChildCount());
        assertEquals(0, activeDot());

        // Tab 4 swaps in a set with two pages, and the indicator is rebuilt to two dots.
        tap(tabs, 4);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) view("gree_page_indicator")).getChildCount());
        // Without smooth scrolling the pager jumps straight to page 1, so after idling its scroll
        // matches that page and dot 1 is active.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activeDot());
        tap(page(), 0);
        // The first emoji of the page goes into the text as markup with its id, and one ImageSpan
        // covers it.
        assertEquals("a<emoji id=\"61\">", text.getText().toString());
        assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

        View delete = view("gree_delete_key");
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later make a short press; it removes the whole emoji markup at
        // once, leaving "a".
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a", text.getText().toString());
        // A held key whose touch is taken away stops deleting.
        text.setText("abc");
        text.setSelection(3);
        // After ACTION_CANCEL, one second of looper time would run any repeat still scheduled;
        // only one character goes, "abc" becoming "ab".
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ab", text.getText().toString());

        // Tab 0 holds the recent emoji: a single page whose first item has id 61, the emoji used
        // above.
        tap(tabs, 0);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(61, page().getAdapter().getItemId(0));
        // Closing the palette keeps the recent emoji for the next palette.
        posting.findViewById(ResourceIds.getIdResId("gree_posting_emoji_button")).performClick();
        // Pressing the emoji button again hides the palette with GONE.
        assertEquals(View.GONE, palette.getVisibility());
        // Each check builds a new EmojiDashboardModel, so it reads what has been stored rather
        // than the palette's own state; Wait.until repeats it until one entry is there.
        Wait.until(() -> new EmojiDashboardModel(posting).getRecentCount() == 1);
        // The recent entry is kept as the emoji's image file name.
        assertEquals("ic_emoji_061.png", new EmojiDashboardModel(posting).getRecent(0));
    }
}
