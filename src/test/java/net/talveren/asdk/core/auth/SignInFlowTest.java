/*
 * Runs the Authorization sign-in flows on a plain host Activity built for each test. A flow is
 * started, the SetupActivity it launched is built from its intent, and that activity's WebView is
 * driven with Browser.follow or by calling its WebViewClient directly. Listener callbacks append
 * to the shared heard list, so assertions check both which outcomes arrived and in what order.
 */
package net.talveren.asdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.Core;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's sign-in flows behind Authorization: the authorize page's redirect coming back
 * through the system, the grade upgrade, the server logout and the setup page.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /**
     * What the listeners were told, in order.
     */
    private final List<String> heard = new ArrayList<String>();

    private final Authorization.AuthorizationListener listener = new Authorization.AuthorizationListener() {
        public void onAuthorized() {
            heard.add("authorized");
        }

        public void onCancel() {
            heard.add("cancel");
        }

        public void onDenied() {
            heard.add("denied");
        }

        public void onError() {
            heard.add("error");
        }
    };

    /**
     * Flow events go into the same list as outcomes, which lets a test assert that start precedes
     * authorized.
     */
    private final Authorization.AuthorizeFlowListener flow = new Authorization.AuthorizeFlowListener() {
        public void onStart() {
            heard.add("start");
        }

        public void onSkip() {
            heard.add("skip");
        }

        public void onComplete() {
            heard.add("complete");
        }
    };

    private Activity activity;

    @Before
    public void start() {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void redirectFromTheBrowserComesBackThroughTheSystem() throws Exception {
        // Grade 2 is requested, and the lambda is the completion callback, expected to run after
        // the outcome.
        Authorization.authorize(activity, listener, () -> heard.add("done"), 2);
        Activity setup = open(Screens.nextStarted());
        WebView page = webView(setup);
        String authorizePage = shadowOf(page).getLastLoadedUrl();
        // Handing the WebViewClient the custom-scheme URL is expected to send the authorize page
        // to an external browser as an ACTION_VIEW intent.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "greeapp10001://external?target=browser");
        Intent browser = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(authorizePage, browser.getDataString());
        // The URL from Browser.open, as a BROWSABLE view intent, must resolve to
        // OAuthResponseRedirectActivity, the route by which the browser's answer re-enters the
        // app.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(Browser.open(authorizePage)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OAuthResponseRedirectActivity.class.getName(),
                back.resolveActivity(activity.getPackageManager()).getClassName());
        Activity redirect = Robolectric.buildActivity(OAuthResponseRedirectActivity.class, back).setup().get();
        Wait.until(() -> heard.contains("done"));
        assertEquals(List.of("authorized", "done"), heard);
        assertTrue(redirect.isFinishing() && setup.isFinishing());
        assertTrue(Authorization.isAuthorized());
    }

    @Test
    public void upgradeRaisesTheGradeOfTheSignedInUser() throws Exception {
        // The user starts at grade 1 and the local user is loaded first, so there is a current
        // user whose grade the upgrade raises.
        SignedIn.as("1003", 1);
        Core.getInstance().updateLocalUser(null);
        Wait.until(() -> Core.getInstance().getLocalUser() != null);
        Authorization.authorize(activity, 2, new Authorization.AuthorizeResultListener() {
            public void onUpgrade() {
                heard.add("upgrade");
            }

            public void onCancel() {
                heard.add("cancel");
            }

            public void onDenied() {
                heard.add("denied");
            }

            public void onError() {
                heard.add("error");
            }
        }, () -> heard.add("done"));
        Activity setup = open(Screens.nextStarted());
        Browser.follow(webView(setup));
        Wait.until(() -> heard.contains("done"));
        assertEquals(List.of("upgrade", "done"), heard);
        assertEquals(2, Core.getInstance().getLocalUser().getUserGrade());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void serverLogoutSignsOutAndStartsTheActivityAfresh() {
        SignedIn.as("1004", 2);
        // With a user already signed in, this overload is expected to log out on the server and
        // relaunch the host. Only start is heard, the token is emptied, and the last request is
        // the logout.
        Authorization.authorize(activity, flow);
        Intent again = Screens.nextStarted();
        assertEquals(List.of("start"), heard);
        assertEquals(Activity.class.getName(), again.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("", Authorization.getAccessToken());
        assertTrue(StandInServer.requests().get(StandInServer.requests().size() - 1).startsWith("GET id.platform.example/logout?context="));
    }

    @Test
    public void setupPageStartsASignInThatReportsToTheFlow() throws Exception {
        Authorization.authorize(activity, flow, listener);
        Activity setupPage = open(Screens.nextStarted());
        // Following the setup page finishes it and opens a second SetupActivity, whose authorize
        // URL must ask for grade 2.
        Browser.follow(webView(setupPage));
        assertTrue(setupPage.isFinishing());
        Activity authorizePage = open(Screens.nextStarted());
        assertTrue(shadowOf(webView(authorizePage)).getLastLoadedUrl().contains("&grade=2"));
        Browser.follow(webView(authorizePage));
        Wait.until(() -> heard.size() == 2);
        assertEquals(List.of("start", "authorized"), heard);
        assertTrue(Authorization.getAccessToken().startsWith("AT"));
    }

    @Test
    public void aSignInThePlatformWantsConfirmedEndsOnceTheUserConfirms() throws Exception {
        // A required confirmation makes an AuthDialog appear after the setup and authorize pages;
        // the flow completes only after its page answers 200 and the success URL reaches its
        // WebViewClient.
        PlatformServer.confirmNextSignIn();
        Authorization.authorize(activity, flow, listener);
        Browser.follow(webView(open(Screens.nextStarted())));
        Browser.follow(webView(open(Screens.nextStarted())));
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        WebView confirm = ((AuthDialog) ShadowDialog.getLatestDialog()).getWebView();
        assertEquals(200, Browser.follow(confirm));
        shadowOf(confirm).getWebViewClient().shouldOverrideUrlLoading(confirm, "greeapp10001://success");
        Wait.until(() -> heard.size() == 2);
        assertEquals(List.of("start", "authorized"), heard);
    }

    @Test
    public void aSecondOutcomeBeforeTheFirstIsDeliveredIsDropped() {
        // Two outcomes are reported back to back before the main looper runs; after idling, only
        // the first may reach the listener.
        NormalAuthDao authFlow = new NormalAuthDao();
        authFlow.init(null, activity, new SetupActivity.SetupListener() {
            public void onSuccess() {
                heard.add("authorized");
            }

            public void onCancel() {
                heard.add("cancel");
            }

            public void onDenied() {
                heard.add("denied");
            }

            public void onError() {
                heard.add("error");
            }
        });
        authFlow.onAuthorized();
        authFlow.onFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("authorized"), heard);
    }

    private static Activity open(Intent intent) {
        // Every screen these flows open must be a SetupActivity, built from the started intent so
        // it receives its extras.
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return Screens.find(activity, WebView.class);
    }
}
