/*
 * Returns the test executer when one is set, logging a warning on each call, and otherwise a fresh
 * RealHttpExecuter; ClientProvider asks for one per new BaseClient.
 */
package net.talveren.asdk.core.request;

public class ExecuterProvider {

    private static final String LOG_TAG = "ExecuterProvider";

    /**
     * Executer returned instead of a new RealHttpExecuter when set.
     */
    private static HttpExecuter mockExecuter = null;

    public static HttpExecuter getExecuter() {

        if (null != mockExecuter) {
            RequestLogger.getInstance().logWarning(LOG_TAG, "using mock executor");

            return mockExecuter;
        }

        return new RealHttpExecuter();
    }

    public static void setMockExecuter(HttpExecuter executer) {
        mockExecuter = executer;
    }
}
