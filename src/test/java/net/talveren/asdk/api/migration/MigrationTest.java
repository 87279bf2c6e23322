package net.talveren.asdk.api.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.R;
import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.core.auth.AuthDialog;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
import net.talveren.stub.Browser;
import net.talveren.stub.PlatformServer;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Account migration from the login screen (type 5), and the auth popups it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private WebViewAppLoginActivity login;

    @Before
    public void openLoginScreen() {
        StandInServer.start();
        // Set before the screen is built, so it opens with type 5.
        ConfigStore.put("loginType", "TYPE5");
        login = Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
    }

    @After
    public void dropSettings() {
        ConfigStore.put("loginType", null);
    }

    @Test
    public void chosenAccountMovesHereOnceTheTermsAreAgreed() throws Exception {
        PlatformServer.addUser("2001", 2);
        PlatformServer.requireAgreement("2001");
        // Requests made so far; only later ones are searched for the appstart post.
        int served = StandInServer.requests().size();
        WebView agreement = migrateTo("2001");
        // Success finishes the login with RESULT_OK, signs in as the chosen user and posts
        // appstart.
        shadowOf(agreement).getWebViewClient().shouldOverrideUrlLoading(agreement, "greeapp10001://success");
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("2001", ApiStrings.getUserId());
        List<String> requests = StandInServer.requests();
        assertTrue(requests.subList(served, requests.size()).contains("POST sdk.platform.example/appstart"));
    }

    @Test
    public void declinedTermsCancelTheMigration() throws Exception {
        PlatformServer.addUser("2002", 1);
        PlatformServer.requireAgreement("2002");
        WebView agreement = migrateTo("2002");
        // Cancel leaves the screen open with no user id, and the migration button clickable again.
        shadowOf(agreement).getWebViewClient().shouldOverrideUrlLoading(agreement, "greeapp10001://cancel");
        Wait.until(() -> migrationButton().isClickable());
        assertFalse(login.isFinishing());
        assertEquals("", ApiStrings.getUserId());
    }

    @Test
    public void unknownAccountAndDeniedTokenEndInErrors() throws Exception {
        int served = StandInServer.requests().size();
        WebView page = openMigration();
        // An unknown user id and, below, a denied token each close the popup and re-enable the
        // button, with no /oauth/ request made.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://select_user?user_id=nobody");
        Wait.until(() -> migrationButton().isClickable() && !popup().isShowing());
        page = openMigration();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://access_token?denied=access_denied");
        Wait.until(() -> migrationButton().isClickable() && !popup().isShowing());
        assertFalse(login.isFinishing());
        List<String> requests = StandInServer.requests();
        assertFalse(requests.subList(served, requests.size()).stream().anyMatch(r -> r.contains("/oauth/")));
    }

    @Test
    public void authDialogShowsItsPageAndCloses() throws Exception {
        List<Integer> events = new ArrayList<Integer>();
        AuthWebDialog dialog = new AuthWebDialog(login);
        // The handler records the what of each dialog message; OPENED then CLOSED are expected.
        dialog.setHandler(new Handler(Looper.getMainLooper(), message -> events.add(message.what)));
        dialog.show();
        String url = shadowOf(dialog.getWebView()).getLastLoadedUrl();
        // The dialog loads the auth dialog URL with a context parameter.
        assertTrue(url.startsWith(ApiEndpoints.getAuthDialogUrl() + "?context="));
        assertEquals(200, Browser.follow(dialog.getWebView()));
        shadowOf(dialog.getWebView()).getWebViewClient().shouldOverrideUrlLoading(dialog.getWebView(), "greeapp10001://close");
        Wait.until(() -> events.size() == 2);
        assertEquals(List.of(AuthWebDialog.OPENED_EVENT, AuthWebDialog.CLOSED_EVENT), events);
        assertFalse(dialog.isShowing());
    }

    /**
     * Taps the migration button and waits for the migration page.
     */
    private WebView openMigration() throws Exception {
        migrationButton().performClick();
        WebView page = popup().getWebView();
        // The page's URL is set some time after the click.
        Wait.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiEndpoints.getMigrationDialogUrl() + "?context="));
        assertEquals(200, Browser.follow(page));
        return page;
    }

    /**
     * Chooses the account on the migration page and signs in on the authorize page that follows.
     *
     * @return the agreement page
     */
    private WebView migrateTo(String userId) throws Exception {
        WebView page = openMigration();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://select_user?user_id=" + userId);
        // Choosing a user sends the popup to the authorize URL; following it opens an AuthDialog
        // holding the agreement page.
        Wait.until(() -> shadowOf(page).getLastLoadedUrl().startsWith(ApiEndpoints.getAuthorizeUrl()));
        Browser.follow(page);
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        WebView agreement = ((AuthDialog) ShadowDialog.getLatestDialog()).getWebView();
        assertEquals(200, Browser.follow(agreement));
        return agreement;
    }

    private Button migrationButton() {
        return login.findViewById(R.id.login_migration_button);
    }

    private static WebViewPopupDialog popup() {
        // Returns the last shown MigrationWebDialog, or null if none; it may be dismissed already,
        // which the isShowing checks rely on.
        WebViewPopupDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MigrationConfirmDialog.MigrationWebDialog) {
                latest = (WebViewPopupDialog) dialog;
            }
        }
        return latest;
    }
}
