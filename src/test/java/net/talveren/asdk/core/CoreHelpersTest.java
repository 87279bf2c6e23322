/*
 * Checks three core helpers. ResourceIds answers through the platform resources until a
 * ResolvingResources is given an id resolver, which then supplies the id. A LooperThread subclass
 * receives a message sent through the handler that startAndGetHandler returns. LoginChecker
 * reports logged in only once Authorization.authorize has called onAuthorized.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.api.KeyValueSetter;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.session.LoginChecker;
import net.talveren.stub.SignedIn;
import net.talveren.stub.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resource ids answered by the host's own resolver, the looper thread, the login check.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    @Test
    public void aResolverSetOnTheResourcesAnswersIdLookups() {
        Resources base = RuntimeEnvironment.getApplication().getResources();
        ResolvingResources resources = new ResolvingResources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration());
        // Installed for the whole process; the finally block resets it to null, so later tests get
        // the default lookup.
        ResourceIds.setResources(resources);
        try {
            assertEquals(ResourceIds.getStringId("gree_button_ok"), base.getIdentifier("gree_button_ok",
                    "string", RuntimeEnvironment.getApplication().getPackageName()));
            resources.setIdResolver(new KeyValueSetter() {
                public int put(String key, String value) {
                    // The answer is the length of "key/value". For "gree_button_ok/string" that is
                    // 14 + 1 + 6 = 21, which shows the resolver gets the name as key and the type
                    // as value.
                    return (key + "/" + value).length();
                }
            });
            assertEquals("gree_button_ok/string".length(), ResourceIds.getStringId("gree_button_ok"));
        } finally {
            ResourceIds.setResources(null);
        }
    }

    @Test
    public void theLooperThreadHandlesItsMessages() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        LooperThread thread = new LooperThread("test") {
            @Override
            protected void handleMessage(Message msg) {
                if (msg.what == 7) {
                    handled.countDown();
                }
            }
        };
        thread.startAndGetHandler().sendEmptyMessage(7);
        // The timeout makes a lost message fail the test instead of hanging it.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void theDeviceIsLoggedInOnceAuthorized() {
        SignedIn.as("6001", 2);
        // Signing in with SignedIn.as alone doesn't count as logged in until authorization
        // completes.
        assertFalse(new LoginChecker().isLoggedIn());
        final boolean[] authorized = new boolean[1];
        Authorization.authorize(Robolectric.buildActivity(Activity.class).setup().get(),
                new Authorization.AuthorizationListener() {
                    public void onAuthorized() {
                        authorized[0] = true;
                    }

                    public void onCancel() {
                    }

                    public void onDenied() {
                    }

                    public void onError() {
                    }
                }, null, 2);
        Wait.until(() -> authorized[0]);
        assertTrue(new LoginChecker().isLoggedIn());
    }
}
