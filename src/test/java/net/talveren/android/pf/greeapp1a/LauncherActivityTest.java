/*
 * Drives LauncherActivity through Robolectric, with openMenu building a fresh screen before every
 * test: it stores the game URL, reports a camera, and passes menu HTML in the "HTML" extra. Tests
 * work the menu web view by handing URLs to its WebViewClient through tap, and read each activity
 * it starts through nextStarted. The screen hands a chosen page back by finishing with result code
 * 1 and a "URL" extra. The QR tests go through openReader, which makes the camera surface appear,
 * waits out the page's slide-in and fetches the private camera so that frames built by frame() can
 * be fed to it.
 */
package net.talveren.android.pf.greeapp1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The menu screen the game's tool button opens (LauncherActivity): its menu page and its QR code
 * camera page.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Replaced when a test builds a second screen, as the HTML test and the second half of the
     * cancel test do.
     */
    private LauncherActivity activity;
    /**
     * Set only by openMenu, so it keeps pointing at the first screen's web view when a test builds
     * another screen without calling openMenu.
     */
    private WebView menu;

    /**
     * Besides running before each test, it is called directly to reset both fields to a new
     * screen.
     */
    @Before
    public void openMenu() {
        // The game's URL, which the game keeps in the preferences (iframe.use).
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("app_uri", "https://appsrv.example/agk/web/");
        // Without this feature the reader link shows the no-camera dialog instead of the camera
        // page, which is the case withoutACameraTheReaderIsNotAvailable sets up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // As WebViewAppDraActivity.onToolClicked starts it, with the page's menu HTML ("mn=").
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("HTML", "<a href='https://appsrv.example/agk/web/event.php'>event</a>");
        // setup() takes the activity through create, start and resume, so the menu page has
        // already been handed to the web view when the tests look at it.
        activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        menu = activity.findViewById(R.id.menu_webview);
    }

    /**
     * A link of the menu page, handed in as the web view hands in its navigations.
     */
    private void tap(String url) {
        // Every URL given here must be kept by the client, including the plain http one, which is
        // kept but does not finish the screen.
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, url));
    }

    /**
     * Pops the next started intent, so each call must follow the tap it checks, in the same order.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuShowsItsValuesAndAnHttpsLinkGoesToTheGame() {
        // The menu template as loaded through loadDataWithBaseURL, after the screen filled it in.
        String page = shadowOf(menu).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<a href='https://appsrv.example/agk/web/event.php'>event</a>"));
        assertTrue(page, page.contains("href='https://appsrv.example/agk/web/home.php'"));
        assertTrue(page, page.contains("href='https://appsrv.example/agk/web/top.php'"));
        assertTrue(page, page.contains("href='dracolleapp://qrreader'"));
        assertTrue(page, page.contains("GREEコインの購入"));
        // No "{$" left means every placeholder in the template was replaced.
        assertFalse(page, page.contains("{$"));

        tap("https://appsrv.example/agk/web/event.php");
        assertTrue(activity.isFinishing());
        // 1 is the result code for a page to open, not Activity.RESULT_OK, which is -1.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("https://appsrv.example/agk/web/event.php", shadowOf(activity).getResultIntent().getStringExtra("URL"));
    }

    @Test
    public void aMenuLoadedAgainWithoutTheGamesHtmlIsThePlainMenu() {
        ((MenuPanel) activity.pages[0]).loadMenu(null);
        String page = shadowOf(menu).getLastLoadDataWithBaseURL().data;
        assertFalse(page, page.contains("event.php"));
        assertFalse(page, page.contains("top.php"));
        assertFalse(page, page.contains("{$"));
    }

    @Test
    public void theGamesMenuHtmlIsShownAsItIsWithADollarSignOrABackslash() {
        // "$" and "\" are the two characters a java.util.regex replacement string treats as group
        // reference and escape, and the test requires both to reach the page unchanged.
        String html = "<a href='https://appsrv.example/agk/web/shop.php'>$5 pack \\ 500 coins</a>";
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("HTML", html);
        activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // The lookup goes through the new activity, since the menu field still holds the first
        // screen's web view.
        String page = shadowOf((WebView) activity.findViewById(R.id.menu_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(html));
    }

    @Test
    public void menuLinksDoTheirActions() {
        tap("dracolleapp://setting_menu");
        assertEquals(SettingMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap("dracolleapp://push_notification");
        assertEquals(SettingNotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The billing screens, by the deposit URIs of the SDK's PurchaseActivity and PurchaseHistoryActivity.
        tap("dracolleapp://item.list");
        // The billing links are checked only by the data URI of the intent they start, not by a
        // component.
        assertEquals("greeapp10001://deposit", nextStarted().getDataString());
        tap("dracolleapp://item.history");
        assertEquals("greeapp10001://history", nextStarted().getDataString());
        // Plain http is not a way out of the menu.
        tap("http://appsrv.example/agk/web/home.php");
        assertFalse(activity.isFinishing());

        tap("dracolleapp://qrreader");
        // The QR link swaps the menu page for the camera page in the same activity, rather than
        // starting another one.
        assertTrue(activity.findViewById(R.id.camera_layout).isShown());
        assertFalse(menu.isShown());
    }

    @Test
    public void cancelAndBackCloseTheMenu() {
        // While the menu page loads, back is kept.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        // Marks the menu page as loaded; after that the same back key finishes the screen as a
        // cancel.
        shadowOf(menu).getWebViewClient().onPageFinished(menu, "about:blank");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Builds a new screen, since the first one is already finishing.
        openMenu();
        activity.findViewById(R.id.menu_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Opens the QR reader page and lets the camera surface appear: the camera opens and, once the
     * page has slid in, its preview starts.
     */
    private Camera openReader() throws Exception {
        tap("dracolleapp://qrreader");
        CameraView cameraView = (CameraView) ((ViewGroup) activity.findViewById(R.id.camera_layout)).getChildAt(0);
        // The 480x640 surface size is portrait, the opposite way round to the 640x480 frames that
        // frame() builds.
        shadowOf(cameraView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // The preview starts only after the slide-in delay, so without this idle isPreviewing
        // below would be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The camera the view opened: the one whose preview frames reach the view.
        java.lang.reflect.Field field = CameraView.class.getDeclaredField("camera");
        // The camera field is private, so it has to be made accessible before it can be read.
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraView);
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    @Test
    public void qrReaderPreviewsFocusesAndCancels() throws Exception {
        Camera camera = openReader();
        assertTrue(activity.findViewById(R.id.camera_text).isShown());
        activity.findViewById(R.id.camera_autofocus).performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // A frame without a code: the camera goes on.
        shadowOf(camera).invokePreviewCallback(frame(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(camera).isReleased());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.camera_cancel).performClick();
        // Cancel releases the camera at once; the idle that follows lets the page slide back
        // before the menu is checked.
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isShown());
    }

    @Test
    public void aFrameWithAQrCodeStopsTheCameraAndItsTextOpens() throws Exception {
        // Robolectric's bitmaps are not turned by a matrix: the device is held so that the frames
        // are turned by 0 degrees ((270 + 90) % 360).
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Camera camera = openReader();
        // A frame carrying a code releases the camera within the callback itself, before any
        // looper idle.
        shadowOf(camera).invokePreviewCallback(frame("https://appsrv.example/agk/web/serial.php?c=42"));
        assertTrue(shadowOf(camera).isReleased());

        // The result dialog is posted asynchronously, so it is polled for rather than read
        // straight away.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://appsrv.example/agk/web/serial.php?c=42", shadowOf(dialog).getMessage().toString());
        // Confirming returns the scanned URL through the same result code and extra that a menu
        // link uses.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("https://appsrv.example/agk/web/serial.php?c=42", shadowOf(activity).getResultIntent().getStringExtra("URL"));
    }

    @Test
    public void withoutACameraTheReaderIsNotAvailable() {
        // Overrides the camera feature that openMenu turned on, before the reader link is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        tap("dracolleapp://qrreader");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("カメラが搭載されていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays on the menu page when there is no camera.
        assertTrue(menu.isShown());
    }

    /**
     * One NV21 preview frame of the camera's 640x480: white, with a QR code of text in the middle
     * (none for null).
     */
    private static byte[] frame(String text) throws Exception {
        int width = 640;
        int height = 480;
        int module = 8;
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes:
        // 640*480 = 307200 plus 153600 gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour; the next line overwrites the luma
        // plane.
        Arrays.fill(frame, (byte) 128);
        // 235 is white in the 16-235 luma range.
        Arrays.fill(frame, 0, width * height, (byte) 235);
        if (text != null) {
            // Requesting a 0x0 size gives the writer's smallest matrix for the text, and each
            // module is then scaled up to 8x8 pixels by hand.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            // Centres the code. For example, a 29-module matrix is 232 px, so left = (640-232)/2 =
            // 204 and top = (480-232)/2 = 124.
            int left = (width - code.getWidth() * module) / 2;
            int top = (height - code.getHeight() * module) / 2;
            for (int y = 0; y < code.getHeight() * module; y++) {
                for (int x = 0; x < code.getWidth() * module; x++) {
                    if (code.get(x / module, y / module)) {
                        // Writes a row-major index in the luma plane only; 16 is black, and the
                        // chroma plane stays neutral.
                        frame[left + x + (top + y) * width] = 16;
                    }
                }
            }
        }
        return frame;
    }
}
