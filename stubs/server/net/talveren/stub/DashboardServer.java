package net.talveren.stub;

/**
 * Stand-in for the platform's photo, mood and like API (connect.platform.example) and the dashboard pages.
 */
final class DashboardServer {

    private DashboardServer() {
    }

    static void register() {
    }
}
