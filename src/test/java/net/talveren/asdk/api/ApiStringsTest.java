/*
 * Checks what ApiStrings.initialize leaves after the application's start: ConfigStore values from
 * the app's configuration XML, the services bound in DependencyInjector, and an options map whose
 * entries replace the file's values.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Collections;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.NetworkService;
import net.talveren.asdk.core.analytics.performance.PerformanceRecorder;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.storage.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK set up by the application at start, from res/xml/gree_platform_configuration.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiStringsTest {

    @Test
    public void settingsComeFromTheConfigurationFile() {
        // The configuration gives application 10001 in production mode with an empty server URL
        // suffix.
        assertEquals("10001", ConfigStore.get("applicationId"));
        assertEquals("production", ConfigStore.get("developmentMode"));
        assertEquals("", ConfigStore.get("serverUrlSuffix"));
    }

    @Test
    public void injectorHandsOutTheBoundServices() {
        // AuthService is bound to the AuthController implementation.
        assertTrue(DependencyInjector.get(AuthService.class) instanceof AuthController);
        assertNotNull(DependencyInjector.get(Preferences.class));
        assertNotNull(DependencyInjector.get(NetworkService.class));
        assertNotNull(DependencyInjector.get(PerformanceRecorder.class));
        assertNotNull(DependencyInjector.get(Gson.class));
        // initialize() ran: the service answers without a sign-in.
        assertEquals("", DependencyInjector.get(AuthService.class).getUserId());
    }

    @Test
    public void optionsTakeThePlaceOfTheFile() {
        // Entries in the third argument override the file; other tests pass null and keep the
        // file's values.
        ApiStrings.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration,
                Collections.<String, Object>singletonMap("applicationId", "42"));
        assertEquals("42", ConfigStore.get("applicationId"));
    }
}
