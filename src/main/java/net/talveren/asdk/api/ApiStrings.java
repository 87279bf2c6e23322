package net.talveren.asdk.api;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.gson.Gson;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceRecorder;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.storage.Preferences;

/**
 * The SDK's entry: sets it up once per process, before any activity runs, and answers the
 * few values the application and the SDK ask of it.
 */
public final class ApiStrings {

    private ApiStrings() {
    }

    /**
     * Sets the SDK up: the settings come from the configuration file, then the options, then the
     * settings changed at run time (ApiSettings) in an earlier run.
     *
     * @param context the application context
     * @param configurationXml an XML resource whose root holds one element per setting, named as
     *            the setting, with its value as text
     * @param options settings that take the place of the file's, or null
     */
    public static void initialize(Context context, int configurationXml, Map<String, Object> options) {
        // Core must be set first: Core.getInstance() is used below for the debugging setting.
        Core.initialize(context);
        // Each later source overwrites the earlier for the same key: file, then options, then
        // stored run-time settings. A stored setting therefore wins over an option.
        readConfiguration(context, configurationXml);
        if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
                // Every value is kept as text; a null value becomes "null".
                ConfigStore.put(option.getKey(), String.valueOf(option.getValue()));
            }
        }
        // Must run before the DependencyInjector.get calls below.
        DependencyInjector.init(context);
        for (Map.Entry<String, String> setting : DependencyInjector.get(Preferences.class).getAll().entrySet()) {
            ConfigStore.put(setting.getKey(), setting.getValue());
        }
        // The "debug" setting is read only after all three sources are merged, so an option or a
        // stored setting can turn it on.
        DependencyInjector.bind(PerformanceRecorder.class, Core.getInstance().debugging()
                ? new PerformanceManager(context) : new PerformanceRecorder(context));
        DependencyInjector.bind(Gson.class, new Gson());
        ((AuthController) DependencyInjector.get(AuthService.class)).initialize();
    }

    private static void readConfiguration(Context context, int configurationXml) {
        XmlResourceParser parser = context.getResources().getXml(configurationXml);
        try {
            String name = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only direct children of the root name a setting. A child with no text keeps the
                // "" put here.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    name = parser.getName();
                    ConfigStore.put(name, "");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    ConfigStore.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Any end tag closes the current setting, so whitespace between elements is
                    // not stored over its value.
                    name = null;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure stops initialisation.
            throw new IllegalArgumentException("Unreadable SDK configuration", e);
        } finally {
            parser.close();
        }
    }

    /**
     * @return the signed-in user's id, "" when there is none
     */
    public static String getUserId() {
        return DependencyInjector.get(AuthService.class).getUserId();
    }

    public static int getSdkVersion() {
        // SDK_VERSION must hold digits only, or this throws NumberFormatException.
        return Integer.parseInt(Core.getSdkVersion());
    }

    public static String getString(int resId) {
        return Core.getInstance().getContext().getString(resId);
    }

    /**
     * Sets a setting for this run.
     */
    public static void put(String key, String value) {
        ConfigStore.put(key, value);
    }
}
