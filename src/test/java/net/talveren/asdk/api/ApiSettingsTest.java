/*
 * Checks that ApiSettings values outlive a reload of the configuration. The test changes each
 * setting, clears the matching ConfigStore keys, then runs ApiStrings.initialize again with the
 * app's configuration and expects the changed values to be read back.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.talveren.android.pf.greeapp1a.R;
import net.talveren.asdk.core.session.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings the application changes at run time, kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSettingsTest {

    @Test
    public void settingsAreReadBackAfterARestart() {
        // Defaults: notifications enabled and not at the screen bottom.
        assertTrue(ApiSettings.isNotificationEnabled());
        assertFalse(ApiSettings.isNotificationsAtScreenBottom());
        ApiSettings.setNotificationEnabled(false);
        ApiSettings.setNotificationsAtScreenBottom(true);
        ApiSettings.setLocalNotificationDisabled(true);
        ApiSettings.setLoggingEnabled(true);

        for (String key : new String[] {ApiSettings.notificationEnabledKey,
                ApiSettings.screenBottomNotificationsKey, ApiSettings.localNotificationDisabledKey,
                ApiSettings.loggingEnabledKey}) {
            // Putting null clears the values set above from ConfigStore, so the reads below come
            // from what initialize loads.
            ConfigStore.put(key, null);
        }
        ApiStrings.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration, null);

        assertFalse(ApiSettings.isNotificationEnabled());
        assertTrue(ApiSettings.isNotificationsAtScreenBottom());
        assertTrue(ApiSettings.isLocalNotificationDisabled());
        // Logging has no getter used here, so its key is read from ConfigStore.
        assertTrue("true".equals(ConfigStore.get(ApiSettings.loggingEnabledKey)));
    }

    @Test
    public void localNotificationsReadEnabledOnlyOnceEnabled() {
        // Local notifications start disabled and read enabled only after
        // setLocalNotificationDisabled(false).
        assertTrue(ApiSettings.isLocalNotificationDisabled());
        ApiSettings.setLocalNotificationDisabled(false);
        assertFalse(ApiSettings.isLocalNotificationDisabled());
    }
}
