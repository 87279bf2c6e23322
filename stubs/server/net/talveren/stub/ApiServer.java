package net.talveren.stub;

/**
 * Stand-in for the platform's REST API calls (os.platform.example, sdk.platform.example) that no screen makes: application lists, device users, external friends, analytics, the install referrer, the id token.
 */
final class ApiServer {

    private ApiServer() {
    }

    static void register() {
    }
}
