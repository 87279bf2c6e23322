/*
 * Checks the AuthService calls that no screen makes: fetching the server date, reauthorizing and
 * restarting the app. Each test starts with a signed-in user and the injected AuthService. Results
 * are read from the listener or from the activities the application was asked to start.
 */
package net.talveren.asdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.talveren.android.pf.greeapp1a.SplashActivity;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-in service's calls that no screen of the app makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceCallsTest {

    private AuthService service;

    @Before
    public void signIn() {
        SignedIn.as("7001", 2);
        service = DependencyInjector.get(AuthService.class);
    }

    @Test
    public void theServerDateComesFromTheIdTokenAnswer() {
        final String[] date = new String[1];
        // The lower bound is the current time in seconds minus two; the reported date must parse
        // as a number at or after it.
        long before = System.currentTimeMillis() / 1000 - 2;
        service.fetchServerDate(new AuthResultListener() {
            public void onSuccess(String seconds) {
                date[0] = seconds;
            }

            public void onFailure(String body) {
                date[0] = "failed";
            }
        });
        Wait.until(() -> date[0] != null);
        assertTrue(date[0], Long.parseLong(date[0]) >= before);
    }

    @Test
    public void reauthorizingSignsOutAndOpensTheReauthorizePage() {
        // Afterwards no credentials may remain, and SetupActivity must be started with the
        // reauthorize URL in its url extra.
        service.reauthorize(RuntimeEnvironment.getApplication(), null);
        assertFalse(service.hasStoredCredentials());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ApiEndpoints.getReauthorizeUrl(), started.getStringExtra("url"));
    }

    @Test
    public void restartingSignsOutThenStartsTheAppAnew() {
        service.restartApp();
        // Idling the main looper for 500 ms runs work restartApp scheduled there, delayed work
        // included, before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(service.hasStoredCredentials());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The splash screen must be started with FLAG_ACTIVITY_CLEAR_TASK so it replaces the
        // existing task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
