/*
 * Opens ImageViewActivity from a dashboard page with the show_photo_view command, for albums and
 * moods, while signed in through SignedIn. The tests check the overlay texts, swiping between
 * photos, the like and unlike requests recorded by StandInServer, the error dialog when nothing
 * can be shown, and the results the viewer hands back to the dashboard. openViewer fills the page
 * and viewer fields that every other helper reads, then waits until the first photo is displayed.
 * Results go back through DashboardPage.result, after which the URL last loaded in the dashboard's
 * web view shows where the page went.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.endpoint.LikeEndpoint;
import net.talveren.asdk.core.endpoint.ServerConfig;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo viewer the dashboard opens for an album or a mood, against the stand-in's photos
 * (standin/dash/entries.json), likes and images.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    /**
     * Host and path prefix of REST calls as StandInServer.requests() records them: method, a
     * space, then the address without its scheme.
     */
    private static final String CONNECT = "connect.platform.example/api/rest/";

    private DashboardPage page;

    private ImageViewActivity viewer;

    private ImageViewActivity openViewer(String user, String params) {
        SignedIn.as(user, 2);
        page = DashboardPage.open(ApiEndpoints.getDashboardUrl());
        page.send("show_photo_view", params);
        viewer = page.screen(ImageViewActivity.class);
        // Tests start only once the first photo has been downloaded and shown.
        Wait.until(this::photoShown);
        return viewer;
    }

    /**
     * @return true once the photo on show has been downloaded and is shown
     */
    private boolean photoShown() {
        View photo = flipper().getCurrentView();
        // The current flipper child is an OnlineImageView whose third child is the ImageView; the
        // photo counts as shown once that has a drawable, and an empty flipper never counts.
        return photo != null && ((ImageView) ((OnlineImageView) photo).getChildAt(2)).getDrawable() != null;
    }

    private DashboardViewFlipper flipper() {
        return (DashboardViewFlipper) view("gree_image_flipper");
    }

    private View view(String id) {
        return viewer.findViewById(ResourceIds.getIdResId(id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Moves a finger over the photo through the given x positions, 10 ms apart.
     */
    private void touch(float... xs) {
        // Every event shares one down time, each later event comes 10 ms after the one before,
        // always at y 300. The first is DOWN, the last UP, any between MOVE, so touch(200, 200) is
        // a tap and touch(400, 300, 200, 100) drags 300 px to the left over 30 ms.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            flipper().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, xs[i], 300, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toggleLike() {
        CheckBox like = (CheckBox) view("gree_overlay_like");
        like.performClick();
        // The checkbox becomes enabled again only once the like request has finished, so waiting
        // for it lets the assertions see the outcome.
        Wait.until(like::isEnabled);
    }

    @Test
    public void albumPhotosTurnLikeAndOpenTheirStreamOnTheDashboard() {
        openViewer("u1", "{\"type\":\"album\",\"user_id\":\"u2\",\"album_id\":\"7\",\"is_editable\":false,"
                + "\"sequence_index\":0,\"sequence_count\":3}");
        // The overlay texts are read after a tap on the photo.
        touch(200, 200);
        assertEquals("1 / 3", text("gree_overlay_index"));
        assertEquals("海辺", text("gree_overlay_title"));
        assertEquals("夕日", text("gree_overlay_text"));
        // Counts end with a space; a count of zero shows as empty text, as on the next photo.
        assertEquals("1 ", text("gree_overlay_like_count"));
        assertEquals("2 ", text("gree_overlay_comment_count"));

        // The leftward drag moves to the second photo, which then has to be downloaded before it
        // is shown.
        touch(400, 300, 200, 100);
        Wait.until(this::photoShown);
        assertEquals("2 / 3", text("gree_overlay_index"));
        assertEquals("山", text("gree_overlay_title"));
        assertEquals("", text("gree_overlay_like_count"));
        // Liking sends a POST and the count becomes "1 "; liking again sends a DELETE and the
        // count is empty again.
        toggleLike();
        assertTrue(((CheckBox) view("gree_overlay_like")).isChecked());
        assertEquals("1 ", text("gree_overlay_like_count"));
        toggleLike();
        assertEquals("", text("gree_overlay_like_count"));
        List<String> requests = StandInServer.requests();
        // The album's entries come in one request from offset 0 with limit 100.
        assertTrue(requests.contains("GET " + CONNECT + "photo/entries/u2?album_id=7&offset=0&limit=100"));
        assertTrue(requests.contains("GET connect.platform.example/img/u2/p2/0.png"));
        assertTrue(requests.contains("POST " + CONNECT + "like/u2/p2/photo"));
        assertTrue(requests.contains("DELETE " + CONNECT + "like/u2/p2/photo"));

        // The comment button sets the viewer's result; handed to the dashboard, it loads the
        // stream permalink of photo p2 by u2 on the base URL.
        view("gree_overlay_comment").performClick();
        page.result(viewer);
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=stream_permalink&urn=urn%3Agree%3Aphoto%3Ap2_u2", page.url());
        // Back on the dashboard returns its web view to the dashboard URL.
        page.back();
        assertEquals(ApiEndpoints.getDashboardUrl(), page.url());
    }

    @Test
    public void moodImagesAreLikedAsTheMood() {
        openViewer("u1", "{\"type\":\"mood\",\"user_id\":\"u2\",\"mood_id\":\"m1\"}");
        // Mood m1 gives the flipper two children.
        assertEquals(2, flipper().getChildCount());
        touch(200, 200);
        // A mood shows no index text.
        assertEquals("", text("gree_overlay_index"));
        assertEquals("晴れ", text("gree_overlay_text"));
        assertEquals("4 ", text("gree_overlay_comment_count"));
        toggleLike();
        assertEquals("1 ", text("gree_overlay_like_count"));
        toggleLike();
        // Likes on a mood go to the mood's like path, not to a photo's.
        assertTrue(StandInServer.requests().contains("POST " + CONNECT + "like/u2/m1/mood"));
        assertTrue(StandInServer.requests().contains("DELETE " + CONNECT + "like/u2/m1/mood"));

        // Tapping the like count puts the mood's urn into the result's params extra.
        view("gree_overlay_like_count").performClick();
        assertEquals("{\"urn\":\"mood:md:u2_m1\"}", shadowOf(viewer).getResultIntent().getStringExtra("params"));
    }

    /**
     * A mood without images and an album without photos end in the download error; a swipe back
     * in an album before its first page has arrived does nothing.
     */
    @Test
    public void viewerWithoutPhotosShowsTheErrorAndIgnoresSwipes() throws Exception {
        // Mood m2 has no images, so the viewer ends in an alert dialog with an empty flipper.
        SignedIn.as("u1", 2);
        page = DashboardPage.open(ApiEndpoints.getDashboardUrl());
        page.send("show_photo_view", "{\"type\":\"mood\",\"user_id\":\"u2\",\"mood_id\":\"m2\"}");
        viewer = page.screen(ImageViewActivity.class);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(0, flipper().getChildCount());
        // The first dialog is kept so the next wait can tell a new dialog from it.
        AlertDialog moodError = ShadowAlertDialog.getLatestAlertDialog();
        // An album with sequence_count 0 ends the same way in a second viewer and a new dialog.
        page.send("show_photo_view", "{\"type\":\"album\",\"user_id\":\"u2\",\"album_id\":\"8\","
                + "\"is_editable\":false,\"sequence_index\":0,\"sequence_count\":0}");
        viewer = page.screen(ImageViewActivity.class);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != moodError);
        assertEquals(0, flipper().getChildCount());

        CountDownLatch answer = new CountDownLatch(1);
        // Requests for user u9's entries are held until the latch is released and then answered
        // with 404; an interruption is rethrown as IOException, which the handler may throw.
        StandInServer.route("connect.platform.example", "/api/rest/photo/entries/u9*", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.json(404, "{\"code\":404,\"message\":\"no such album\"}");
        });
        try {
            page.send("show_photo_view", "{\"type\":\"album\",\"user_id\":\"u9\",\"album_id\":\"1\","
                    + "\"is_editable\":false,\"sequence_index\":1,\"sequence_count\":3}");
            viewer = page.screen(ImageViewActivity.class);
            // Waiting until the held request has arrived makes sure the swipe happens while the
            // first page is still outstanding.
            Wait.until(() -> StandInServer.requests().contains(
                    "GET " + CONNECT + "photo/entries/u9?album_id=1&offset=0&limit=100"));
            // A drag to the right, the direction back toward the earlier photo.
            touch(100, 200, 300, 400);
            assertFalse(viewer.isFinishing());
        } finally {
            // Released in finally so the held handler always gets to answer, whatever the
            // assertions did.
            answer.countDown();
        }
    }

    /**
     * A like the server refuses (made meanwhile elsewhere) leaves the photo as it was, with a
     * message; the edit menu of an editable album opens the photo's edit view.
     */
    @Test
    public void refusedLikeIsUndoneAndEditOpensTheEditView() {
        // Signed in as u5, an editable album is opened at index 2 of 3, photo p3.
        openViewer("u5", "{\"type\":\"album\",\"user_id\":\"u2\",\"album_id\":\"7\",\"is_editable\":true,"
                + "\"sequence_index\":2,\"sequence_count\":3}");
        // The one-element array lets the anonymous callback record the status code for the wait
        // below.
        final int[] status = {0};
        // Liking p3 directly through LikeEndpoint before the viewer does makes the viewer's own
        // like on p3 refused.
        new LikeEndpoint(new ServerConfig()).createPhotoLike("u2", "p3", new ResponseCallback<String>() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                status[0] = statusCode;
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
            }
        });
        Wait.until(() -> status[0] == 200);
        touch(200, 200);
        assertEquals("3 / 3", text("gree_overlay_index"));
        toggleLike();
        // The refused like leaves the checkbox unchecked and shows a toast.
        assertFalse(((CheckBox) view("gree_overlay_like")).isChecked());
        assertEquals("いいね!できませんでした。", ShadowToast.getTextOfLatestToast());

        // Menu.FIRST is the id of the edit item; clicking it sets RESULT_OK on the viewer.
        shadowOf(viewer).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        page.result(viewer);
        // Handed the result, the dashboard loads the edit-photo view for owner u2 and photo p3.
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=photoalbum_editphoto&owner_id=u2&photo_id=p3", page.url());
    }
}
