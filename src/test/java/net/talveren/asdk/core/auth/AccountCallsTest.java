/*
 * Drives LoginClient, AppStartTracker, BirthdayVerifier and Core's local-user refresh through
 * StandInServer against accounts set up in PlatformServer. Every callback writes a short text
 * outcome into one AtomicReference. next() waits for a value and clears it, so each call's outcome
 * must be read before the next call is made.
 */
package net.talveren.asdk.core.auth;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.stub.PlatformServer;
import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's account calls outside the sign-in pages: sign-in by password or user id, the
 * birthday check and the app start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {

    /**
     * Null means no outcome is pending; a second callback before next() would overwrite the first.
     */
    private final AtomicReference<String> heard = new AtomicReference<String>();

    private final LoginClient.LoginCallback login = new LoginClient.LoginCallback() {
        public void onLoginSuccess(int grade, int authBit) {
            heard.set("grade " + grade);
        }

        public void onLoginFailure(int statusCode, Map<String, List<String>> headers, String body) {
            heard.set("failed " + statusCode);
        }
    };

    private final BirthdayVerifier.VerifyCallback birthday = new BirthdayVerifier.VerifyCallback() {
        public void onVerified() {
            heard.set("verified");
        }

        public void onError(int status, Map<String, List<String>> headers, String body) {
            heard.set("failed " + status);
        }
    };

    @Before
    public void startServer() {
        StandInServer.start();
    }

    @Test
    public void passwordOrUserIdSignInStoresTheTokens() {
        PlatformServer.addUser("3001", 2);
        PlatformServer.setPassword("3001", "secret");
        new LoginClient().login("user3001", "secret", login);
        // The password sign-in must report the grade registered for the user and leave ApiStrings
        // holding its id; the user-id sign-in that follows replaces both.
        assertEquals("grade 2", next());
        assertEquals("3001", ApiStrings.getUserId());
        PlatformServer.addUser("3002", 3);
        new LoginClient().loginWithUserId("3002", login);
        assertEquals("grade 3", next());
        assertEquals("3002", ApiStrings.getUserId());
        Core.getInstance().updateLocalUser(new GreeUser.GreeUserListener() {
            public void onSuccess(int statusCode, int totalResults, GreeUser[] users) {
                heard.set("signed as grade " + users[0].getUserGrade());
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                heard.set("failed " + statusCode);
            }
        });
        // The refreshed local user must carry grade 3, that of the later sign-in.
        assertEquals("signed as grade 3", next());
    }

    @Test
    public void refusedSignInWithoutUserIdStoresNothing() {
        PlatformServer.addUser("3003", 2);
        PlatformServer.setPassword("3003", "secret");
        new LoginClient().login("user3003", "wrong", login);
        // A wrong password is expected to fail with status 200 while the user id stays empty.
        assertEquals("failed 200", next());
        assertEquals("", ApiStrings.getUserId());
    }

    @Test
    public void appStartIsSentOnceAndTheBirthdayVerified() {
        SignedIn.as("3004", 2);
        int served = StandInServer.requests().size();
        new AppStartTracker().trackAppStart();
        // Waiting for the appStarted setting before the second trackAppStart lets the request list
        // show that the second call adds no appstart request.
        Wait.until(() -> "true".equals(ConfigStore.getLocalSetting("appStarted")));
        new AppStartTracker().trackAppStart();
        new BirthdayVerifier().verifyBirthday("a@b.example", 1990, 3, 7, birthday);
        assertEquals("verified", next());
        List<String> requests = StandInServer.requests();
        // Slicing from the count taken at the start compares only this test's requests:
        // deviceinfo, then a single appstart, then the birthday check.
        assertEquals(List.of("POST sdk.platform.example/deviceinfo", "POST sdk.platform.example/appstart",
                "POST id.platform.example/api/birth_verify"), requests.subList(served, requests.size()));
    }

    @Test
    public void birthdayIsSentInAsciiDigitsUnderAnArabicLocale() {
        Locale before = Locale.getDefault();
        // An Arabic locale can format numbers with non-ASCII digits; the finally block restores
        // the previous default so later tests run under it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            new BirthdayVerifier().verifyBirthday("a@b.example", 1990, 3, 7, birthday);
            assertEquals("verified", next());
        } finally {
            Locale.setDefault(before);
        }
    }

    private String next() {
        Wait.until(() -> heard.get() != null);
        // getAndSet(null) returns the outcome and empties the slot in one step, so the next wait
        // needs a fresh answer.
        return heard.getAndSet(null);
    }
}
