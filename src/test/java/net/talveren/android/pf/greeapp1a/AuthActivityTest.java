/*
 * Robolectric tests of the gate that start StandInServer before each test. A test builds
 * AuthActivity, presses a button through choose, and follows the started Intent into SetupActivity
 * with openSetup. It then drives or skips that activity's web view and checks the activities
 * started or finished, the dialogs, the static Authorization and Core state, and the requests the
 * server saw. StandInServer.requests() only grows during a test, so a test records its size before
 * acting and reads just the newer entries through since.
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
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.session.DeviceInfo;
import net.talveren.stub.Browser;
import net.talveren.stub.PlatformServer;
import net.talveren.stub.Screens;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The auth gate: the login view, signing in through the platform's pages, and the way on to the
 * title screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void loginSignsInAtGrade2AndOpensTheTitleScreen() throws Exception {
        // setup() runs create, start and resume, so the login view exists before choose looks it
        // up.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        choose(auth, "login");
        Activity setup = openSetup();
        WebView page = Screens.find(setup, WebView.class);
        // The login button asks for grade 2, which shows up as the grade parameter of the URL the
        // setup page loads.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&grade=2"));
        Browser.follow(page);
        Intent title = Screens.nextStarted();
        assertEquals(StartActivity.class.getName(), title.getComponent().getClassName());
        assertTrue(title.getBooleanExtra("autoStart", false));
        assertTrue(auth.isFinishing() && setup.isFinishing());
        assertTrue(Authorization.isAuthorized());
        // The local user is filled in asynchronously, so the test waits before it reads the grade.
        Wait.until(() -> Core.getInstance().getLocalUser() != null);
        assertEquals(2, Core.getInstance().getLocalUser().getUserGrade());
    }

    @Test
    public void guestOnADeviceClosedToGrade1IsAskedToSignInAtGrade2() {
        // The device is closed to grade 1 and DeviceInfo is fetched before AuthActivity is built,
        // so the gate already knows grade 1 is disabled when guest is chosen.
        PlatformServer.closeGrade1(DeviceInfo.getUuid());
        DeviceInfo.fetch(null);
        Wait.until(DeviceInfo::isGrade1Disabled);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        choose(auth, "guest");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(auth.getString(R.string.gree_auth_error_by_grade1), shadowOf(dialog).getMessage());
        // The guest choice must not start SetupActivity; the dialog's positive button starts it,
        // and at grade 2 rather than 1.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity setup = openSetup();
        assertTrue(shadowOf(Screens.find(setup, WebView.class)).getLastLoadedUrl().contains("&grade=2"));
    }

    @Test
    public void deniedSignInShowsTheErrorAndTheGradesAgain() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        int served = StandInServer.requests().size();
        choose(auth, "guest");
        Activity setup = openSetup();
        WebView page = Screens.find(setup, WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&grade=1"));
        // Calling the client with the app's callback URL and a denied parameter acts as a refusal
        // on the platform page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://authorized?denied=access_denied");
        Wait.until(setup::isFinishing);
        assertEquals(failure(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(auth.isFinishing() || Authorization.isAuthorized());
        // A denial must end before the token exchange, so no access token request may follow it.
        assertFalse(since(served).contains("/oauth/access_token"));
        // The gate stays usable after a failure: choosing again opens a new setup page.
        choose(auth, "login");
        openSetup();
    }

    @Test
    public void cancelledSignInReturnsToTheGrades() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        choose(auth, "login");
        Activity setup = openSetup();
        // The back key cancels sign-in; the setup page finishes with no dialog, and the gate still
        // accepts a choice.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setup.isFinishing());
        assertFalse(auth.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
        choose(auth, "guest");
        openSetup();
    }

    @Test
    public void refusedAccessTokenShowsTheErrors() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        choose(auth, "login");
        Activity setup = openSetup();
        WebView page = Screens.find(setup, WebView.class);
        // The request token is copied from the loaded URL, so the callback matches it and only the
        // verifier is wrong.
        String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "greeapp10001://authorized?oauth_token=" + token + "&oauth_verifier=forged");
        Wait.until(() -> ShadowAlertDialog.getLatestDialog() != null);
        // Two dialogs come in order: the SDK's error first, then, once its OK is pressed, the
        // gate's failure message.
        AlertDialog sdkError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setup.getString(R.string.gree_auth_error_message), shadowOf(sdkError).getMessage());
        sdkError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != sdkError);
        assertEquals(failure(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(setup.isFinishing());
        assertFalse(auth.isFinishing());
        assertEquals("", Authorization.getAccessToken());
    }

    @Test
    public void storedTokenSignsInSilentlyOnceThenTheGateOpensAtOnce() {
        // A stored session at grade 1 is set up before the gate is built, so the gate signs in
        // without any web page.
        SignedIn.as("1002", 1);
        int served = StandInServer.requests().size();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Intent title = Screens.nextStarted();
        assertEquals(StartActivity.class.getName(), title.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so it proves autoStart was
        // set to false.
        assertFalse(title.getBooleanExtra("autoStart", true));
        assertTrue(auth.isFinishing());
        // The stored token is used as it is, with no request to any /oauth/ path.
        assertFalse(since(served).contains("/oauth/"));
        Wait.until(() -> Core.getInstance().getLocalUser() != null);
        assertEquals(1, Core.getInstance().getLocalUser().getUserGrade());
        // A second gate that is only created starts the title screen at once.
        Robolectric.buildActivity(AuthActivity.class).create();
        title = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), title.getComponent().getClassName());
    }

    @Test
    public void theLoginViewHasStoppedDrawingWhenItsSurfaceIsGone() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        StartView view = Screens.find(auth, StartView.class);
        view.surfaceCreated(view.getHolder());
        // The drawing thread is read from StartView's field named thread, which the view starts in
        // surfaceCreated.
        Thread drawing = (Thread) NewProcess.field(StartView.class, "thread").get(view);
        assertTrue(drawing.isAlive());

        view.surfaceDestroyed(view.getHolder());
        // Checked straight after the call, so surfaceDestroyed must not return while the thread
        // still runs.
        assertFalse(drawing.isAlive());
    }

    /**
     * What the login view's buttons do: "login" or "guest".
     */
    private static void choose(AuthActivity auth, String button) {
        // postResult passes the button name the way the view does; idling the main looper runs the
        // posted work before the caller asserts.
        Screens.find(auth, StartView.class).postResult(button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openSetup() {
        // The Intent the gate started is used to build SetupActivity, so the page runs with the
        // extras the gate gave it.
        Intent page = Screens.nextStarted();
        assertEquals(SetupActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, page).setup().get();
    }

    /**
     * @return the requests served since the given count, one a line
     */
    private static String since(int served) {
        List<String> requests = StandInServer.requests();
        // served must not exceed the current count, or subList throws.
        return String.join("\n", requests.subList(served, requests.size()));
    }

    private static String failure() {
        // Compared exactly with the dialog's message, so it must match the app's text character
        // for character.
        return "認証に失敗しました。通信状況が悪い場合や、端末の日時設定が正しくない場合などにこの問題が起きる可能性があります。";
    }
}
