/*
 * Supplies the BaseClient that RequestBuilder uses. When a test client has been set, that client
 * is returned. Otherwise each call builds a new BaseClient from the current executer and the
 * injected AuthService. Setting null restores the default.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthService;

public class ClientProvider {
    private static final String LOG_TAG = "ClientProvider";

    private static BaseClient mockClient = null;

    public static BaseClient getClient() {
        if (null != mockClient) {
            RequestLogger.getInstance().logWarning(LOG_TAG, "using mock executor");

            return mockClient;
        }

        return new BaseClient(ExecuterProvider.getExecuter(),
                DependencyInjector.get(AuthService.class));
    }

    public static void setMockClient(BaseClient client) {
        mockClient = client;
    }
}
