/*
 * Opens posting screens from a dashboard page with show_input_view, fills them in, posts, and
 * reads back what the page's callback received. openDashboard starts StandInServer and opens the
 * dashboard before each test; each test sets the posting field from DashboardPage.screen, and view
 * and post read through it. post presses the post button, hands the screen's result to the
 * dashboard, and parses the first argument out of the script the dashboard then runs in its web
 * view.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.StandInServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The posting screens the dashboard page opens (show_input_view), and what they hand back to the
 * page's callback: the text, the title and the images.
 */
@RunWith(RobolectricTestRunner.class)
public class PostingActivityTest {

    private DashboardPage page;

    /**
     * Typed as Activity so it holds either PostingActivity or PostingMultipleActivity.
     */
    private Activity posting;

    @Before
    public void openDashboard() {
        StandInServer.start();
        page = DashboardPage.open(ApiEndpoints.getDashboardUrl());
    }

    private TextView view(String id) {
        return (TextView) posting.findViewById(ResourceIds.getIdResId(id));
    }

    /**
     * Posts, and returns the first argument the page's callback gets.
     */
    private JSONObject post(String callback) throws Exception {
        view("gree_posting_post").performClick();
        page.result(posting);
        String script = page.script();
        // The script itself is the assertion message, so a mismatch shows what was run.
        assertTrue(script, script.startsWith(callback + "("));
        // Skipping the name and its parenthesis leaves text that starts at the JSON object, and
        // nextValue reads only that object: for onPost({"text":"x"},{...}); the substring from
        // index 7 begins at the brace.
        return (JSONObject) new JSONTokener(script.substring(callback.length() + 1)).nextValue();
    }

    @Test
    public void textPostReturnsTheTextToThePage() throws Exception {
        String request = "{\"type\":\"text\",\"callback\":\"onPost\",\"title\":\"日記\",\"button\":\"送信\","
                + "\"textRequired\":true,\"value\":\"下書き\"}";
        page.send("show_input_view", request);
        posting = page.screen(PostingActivity.class);
        assertEquals("日記", view("gree_posting_title").getText().toString());
        assertEquals("送信", view("gree_posting_post").getText().toString());
        assertEquals("下書き", view("gree_posting_text").getText().toString());
        // With textRequired true, a text of one space keeps the post button disabled.
        view("gree_posting_text").setText(" ");
        assertFalse(view("gree_posting_post").isEnabled());
        view("gree_posting_text").setText("晴れ");

        assertEquals("{\"text\":\"晴れ\"}", post("onPost").toString());
        // The callback's second argument is the request exactly as sent, closing the script with
        // ");".
        assertTrue(page.script().endsWith("," + request + ");"));
    }

    @Test
    public void photoPostHandsThePickedImageToThePage() throws Exception {
        page.send("show_input_view", "{\"type\":\"text\",\"callback\":\"onPost\",\"usePhoto\":true,\"photoRequired\":true}");
        posting = page.screen(PostingActivity.class);
        // With photoRequired true, posting stays disabled until a photo is picked.
        assertFalse(view("gree_posting_post").isEnabled());
        view("gree_posting_photo_button").performClick();
        // The photo button starts an ACTION_GET_CONTENT pick, answered here with a 64 by 48 PNG
        // written to the cache directory.
        Intent pick = shadowOf(posting).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(posting.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(posting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After a pick, post is enabled and the photo button is disabled.
        assertTrue(view("gree_posting_post").isEnabled());
        assertFalse(view("gree_posting_photo_button").isEnabled());

        JSONObject sent = post("onPost");
        // The page gets a path to a non-empty jpg named gree_posting_ followed by digits.
        assertTrue(sent.getString("image0").matches(".*/gree_posting_\\d+\\.jpg"));
        assertTrue(new File(sent.getString("image0")).length() > 0);
    }

    @Test
    public void formPostReturnsTitleTextAndTheImagesKept() throws Exception {
        // The %d is filled with the photo number, giving p1 and p2.
        String image = "https://connect.platform.example/img/u2/p%d/0.png";
        page.send("show_input_view", "{\"type\":\"form\",\"callback\":\"onForm\",\"titlelabel\":\"タイトル\","
                + "\"titleRequired\":true,\"usePhoto\":true,\"photoCount\":3,"
                + "\"image0\":\"" + String.format(image, 1) + "\",\"image1\":\"" + String.format(image, 2) + "\"}");
        posting = page.screen(PostingMultipleActivity.class);
        assertEquals("タイトル", view("gree_posting_title_label").getText().toString());
        view("gree_posting_text").setText("楽しかった");
        // With titleRequired true, text alone does not enable posting.
        assertFalse(view("gree_posting_post").isEnabled());
        view("gree_posting_title_edit").setText("旅行");
        ViewGroup photos = posting.findViewById(ResourceIds.getIdResId("gree_posting_photos"));
        assertEquals(2, photos.getChildCount());
        // Clicking the first kept image removes it; the result below has p2 as image0 and no
        // image1.
        photos.getChildAt(0).performClick();

        JSONObject sent = post("onForm");
        assertEquals("旅行", sent.getString("title"));
        assertEquals("楽しかった", sent.getString("text"));
        assertEquals(String.format(image, 2), sent.getString("image0"));
        assertFalse(sent.has("image1"));
        // No cached image is left under image0 for this screen.
        assertNull(ImageCache.get(posting, "image0"));
    }

    @Test
    public void anEmojiPastTheLimitStaysWholeAndThePostWaitsUntilTheTextIsWithinIt() throws Exception {
        // limit is 12, and "abc" already takes 3 of them.
        page.send("show_input_view", "{\"type\":\"text\",\"callback\":\"onPost\",\"limit\":12,\"useEmoji\":true}");
        posting = page.screen(PostingActivity.class);
        EditText text = (EditText) view("gree_posting_text");
        text.setText("abc");
        text.setSelection(3);
        view("gree_posting_emoji_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = posting.findViewById(ResourceIds.getIdResId("gree_pager"));
        GridView emoji = (GridView) pager.getChildAt(0);
        emoji.performItemClick(emoji.getChildAt(0), 0, emoji.getAdapter().getItemId(0));
        // The markup of any emoji id is longer than the 9 characters left, yet it goes in whole
        // rather than cut at the limit.
        assertTrue(text.getText().toString(), text.getText().toString().matches("abc<emoji id=\"\\d+\">"));
        assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);
        // The text over the limit keeps posting disabled.
        assertFalse(view("gree_posting_post").isEnabled());

        // Exactly 12 characters is within the limit, so the post goes through.
        text.setText("abcdefghijkl");
        assertEquals("{\"text\":\"abcdefghijkl\"}", post("onPost").toString());
    }
}
