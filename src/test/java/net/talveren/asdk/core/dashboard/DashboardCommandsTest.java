/*
 * Sends each dashboard command to a page opened at the dashboard URL, then checks the dashboard's
 * answer. Answers include the script run back in the page, the views shown, the screens started,
 * the finishing result and stored values. When another screen is involved, the test builds it from
 * the started intent, acts on it, then passes its result back with page.result.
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
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import net.talveren.android.pf.greeapp1a.SplashActivity;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.AppInfo;
import net.talveren.asdk.core.storage.CookieHelper;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The commands a dashboard page sends, each answered by the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardCommandsTest {

    private DashboardPage page;

    @Before
    public void openDashboard() {
        StandInServer.start();
        page = DashboardPage.open(ApiEndpoints.getDashboardUrl());
    }

    @Test
    public void loadedPageShowsItsBarAndCloseHandsBackItsMessage() {
        View subNavi = page.activity.findViewById(ResourceIds.getIdResId("gree_dashboard_sub_navi"));
        page.send("set_sub_navi", "{\"items\":[{\"label\":\"All\",\"view\":\"all\"}]}");
        // The bar stays hidden after set_sub_navi and becomes visible only once page_loaded
        // arrives.
        assertEquals(View.GONE, subNavi.getVisibility());
        page.send("page_loaded", "{}");
        assertEquals(View.VISIBLE, subNavi.getVisibility());

        page.send("close", "{\"callback\":\"onClose\",\"reason\":\"done\"}");
        assertTrue(page.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.activity).getResultCode());
        // The close command's full JSON comes back in a CloseMessage extra with RESULT_OK, and its
        // named callback is run with an empty object.
        CloseMessage message = (CloseMessage) shadowOf(page.activity).getResultIntent()
                .getSerializableExtra("CloseMessage");
        assertEquals("{\"callback\":\"onClose\",\"reason\":\"done\"}", message.getMessage());
        assertEquals("onClose({});", page.script());
    }

    /**
     * A close still waiting to run when the dashboard goes does nothing.
     */
    @Test
    public void closeLeftWaitingWhenTheDashboardGoesDoesNothing() throws Exception {
        DashboardContentFragment content =
                (DashboardContentFragment) page.activity.getSupportFragmentManager().getFragments().get(0);
        // Destroying the activity before idling the main looper puts teardown ahead of the queued
        // close. RESULT_CANCELED is an activity's result when none is set.
        content.closeWithResult(content.getCommandInterface(), new JSONObject("{\"callback\":\"onClose\"}"));
        page.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page.activity).getResultCode());
    }

    @Test
    public void valuesDeviceInfoCookiesAndUserComeBackToThePage() {
        page.send("set_value", "{\"key\":\"draft\",\"value\":\"こんにちは\"}");
        page.send("get_value", "{\"key\":\"draft\",\"callback\":\"onValue\"}");
        // Japanese text must survive the store and come back unchanged inside the callback's JSON.
        assertEquals("onValue({\"value\":\"こんにちは\"});", page.script());
        page.send("get_device_info", "{\"callback\":\"onInfo\"}");
        assertEquals("onInfo({\"result\":{\"has_location_service\":true}});", page.script());

        CookieHelper.setCookie("games.platform.example", "dashboard_session=s1");
        // The "dashboard" key removes the dashboard_session cookie of the games host; an unknown
        // key answers error.
        page.send("delete_cookie", "{\"key\":\"dashboard\",\"callback\":\"onDelete\"}");
        assertEquals("onDelete({\"result\":\"success\"});", page.script());
        assertFalse(CookieHelper.getCookie("games.platform.example").contains("s1"));
        page.send("delete_cookie", "{\"key\":\"unknown\",\"callback\":\"onDelete\"}");
        assertEquals("onDelete({\"result\":\"error\"});", page.script());

        // Nobody is signed in: the user cannot be fetched.
        page.send("update_user", "{\"callback\":\"onUser\"}");
        // Unlike the other commands, update_user's answer is awaited rather than read right after
        // send.
        Wait.until(() -> page.script().startsWith("onUser"));
        assertEquals("onUser({\"result\":\"error\"});", page.script());
    }

    @Test
    public void inputBarReportsTapsAndPostOutcomesReachThePage() {
        page.send("show_input_trigger", "{\"type\":\"comment\",\"callback\":\"onBar\",\"position\":\"footer\","
                + "\"enable\":true,\"placeholder\":\"コメント\"}");
        // With position footer only the foot window shows; its second child must report an input
        // tap and its first a profile tap.
        ViewGroup foot = page.activity.findViewById(ResourceIds.getIdResId("gree_dashboard_input_window_foot"));
        assertEquals(View.VISIBLE, foot.getVisibility());
        assertEquals(View.GONE, page.activity.findViewById(
                ResourceIds.getIdResId("gree_dashboard_input_window_head")).getVisibility());
        foot.getChildAt(1).performClick();
        assertEquals("onBar({\"callbackType\":\"input\"});", page.script());
        foot.getChildAt(0).performClick();
        assertEquals("onBar({\"callbackType\":\"profile\"});", page.script());

        // A failed post shows its error in an alert and sets isFailed in preferences named by
        // post_cache_key. A later success for that key removes the flag and opens the given view
        // with the key in the fragment.
        page.send("input_failure", "{\"error\":\"投稿できませんでした\",\"params\":{\"post_cache_key\":\"post1\"}}");
        assertEquals("投稿できませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(page.activity.getSharedPreferences("post1", 0).getBoolean("isFailed", false));
        page.send("input_success", "{\"view\":\"stream\",\"post_cache_key\":\"post1\"}");
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=stream&post_cache_key=post1", page.url());
        assertFalse(page.activity.getSharedPreferences("post1", 0).contains("isFailed"));
    }

    @Test
    public void externalAndModalViewsOpenTheirScreens() {
        page.send("open_external_view", "{\"url\":\"https://www.example.com/help\"}");
        // The started sub-browser must have loaded the requested URL in its WebView.
        SubBrowserActivity browser = page.screen(SubBrowserActivity.class);
        assertEquals("https://www.example.com/help", shadowOf((WebView) browser.findViewById(
                ResourceIds.getIdResId("gree_sub_browser_webview"))).getLastLoadedUrl());

        page.send("show_modal_view", "{\"view\":\"message_compose\",\"to\":\"u3\"}");
        ModalActivity modal = page.screen(ModalActivity.class);
        WebView modalView = DashboardPage.webViewOf(modal);
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=message_compose&to=u3",
                shadowOf(modalView).getLastLoadedUrl());
        ((CommandInterface.JavascriptBridge) shadowOf(modalView).getJavascriptInterface("CommandInterface"))
                .send("push_view", "{\"view\":\"message_thread\",\"params\":{\"id\":\"9\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modal.isFinishing());
        page.result(modal);
        assertEquals(ApiEndpoints.getBaseUrl() + "#view=message_thread&id=9", page.url());
    }

    /**
     * A picked image is confirmed on the preview screen first when the page asks; a camera picture
     * comes as it is; a cancelled preview sends nothing.
     */
    @Test
    public void takePhotoHandsThePageTheImage() throws Exception {
        // A 64 by 48 bitmap saved as PNG in the cache gives the picker result a readable file.
        File photo = new File(page.activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.send("take_photo", "{\"callback\":\"onPhoto\",\"preview\":true}");
        // With no source, take_photo starts the ACTION_GET_CONTENT picker; with preview on, the
        // file passes through ImagePreviewActivity, whose OK button delivers it to onPhoto as a
        // success.
        assertEquals(Intent.ACTION_GET_CONTENT, page.started().getAction());
        page.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImagePreviewActivity preview = page.screen(ImagePreviewActivity.class);
        preview.findViewById(ResourceIds.getIdResId("gree_button_ok")).performClick();
        page.result(preview);
        assertTrue(page.script(), page.script().startsWith("onPhoto({\"result\":\"success\",\"image\":\"\\/9j\\/"));

        page.send("take_photo", "{\"callback\":\"onCamera\",\"source\":\"camera\",\"preview\":true}");
        // source camera switches to ACTION_IMAGE_CAPTURE, with the picture returned in the data
        // extra.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, page.started().getAction());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        page.result(Activity.RESULT_OK, new Intent().putExtra("data", picture));
        preview = page.screen(ImagePreviewActivity.class);
        preview.findViewById(ResourceIds.getIdResId("gree_button_cancel")).performClick();
        page.result(preview);
        assertFalse(page.script().startsWith("onCamera"));

        page.send("take_photo", "{\"callback\":\"onCamera\",\"source\":\"camera\"}");
        // The capture intent is taken with page.started() though not inspected, before the result
        // is passed in; without preview the picture goes straight to the callback.
        page.started();
        page.result(Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(page.script().startsWith("onCamera({\"result\":\"success\""));
    }

    @Test
    public void logoutSignsInAgainAndRestartsTheApp() {
        // logout opens SetupActivity at the setup URL. Handing its WebViewClient the success URL
        // finishes the dashboard, makes the dummy view visible and starts SplashActivity.
        page.send("logout", "{}");
        SetupActivity setup = page.screen(SetupActivity.class);
        WebView setupView = DashboardPage.webViewOf(setup);
        assertEquals(ApiEndpoints.getSetupUrl(), shadowOf(setupView).getLastLoadedUrl());
        shadowOf(setupView).getWebViewClient().shouldOverrideUrlLoading(setupView, AppInfo.getSuccessUrl());
        Wait.until(() -> page.activity.isFinishing());
        assertEquals(View.VISIBLE,
                page.activity.findViewById(ResourceIds.getIdResId("gree_u_dummy_view")).getVisibility());
        Intent restart = page.started();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // No further started activity means the splash screen was the only launch.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
