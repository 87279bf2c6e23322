/*
 * Configures the core dependency module around one supplied Context. configure registers
 * ready-made instances built from that context for parsing, networking, caching, preferences,
 * storage, server config and app info. It also binds TaskEventDispatcher by class and maps the
 * AuthService and AuthFlow interfaces to implementation classes.
 */
package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.appinfo.AppInfo;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthFlow;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.auth.NormalAuthDao;
import net.talveren.asdk.core.binding.Module;
import net.talveren.asdk.core.endpoint.ServerConfig;
import net.talveren.asdk.core.storage.AppCache;
import net.talveren.asdk.core.storage.JsonStorage;
import net.talveren.asdk.core.storage.Preferences;
import net.talveren.vendor.json.core.parser.JsonParser;

public class CoreServiceRegistry extends Module {

    private Context context;

    public CoreServiceRegistry(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void configure() {
        bindInstance(JsonParser.class, new JsonParser());
        // Registers the constructor's context itself under Context.class, alongside the services
        // built from it.
        bindInstance(Context.class, this.context);
        bindInstance(NetworkService.class, new NetworkService(this.context));
        bindInstance(AppCache.class, new AppCache(this.context));
        bindInstance(Preferences.class, new Preferences(this.context));
        // Unlike the services above, JsonStorage receives the application context, not the context
        // exactly as passed in.
        bindInstance(JsonStorage.class, new JsonStorage(this.context.getApplicationContext()));
        bind(TaskEventDispatcher.class);
        // The first argument is the type that is looked up and the second the class registered for
        // it, for example AuthFlow resolving to NormalAuthDao.
        bindImplementation(AuthService.class, AuthController.class);
        bindImplementation(AuthFlow.class, NormalAuthDao.class);
        bindInstance(ServerConfig.class, new ServerConfig());
        bindInstance(AppInfo.class, new AppInfo());
    }
}
