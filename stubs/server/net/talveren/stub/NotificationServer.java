package net.talveren.stub;

/**
 * Stand-in for the platform's notification calls (os.platform.example): unread counts per category and push messages sent to other players.
 */
final class NotificationServer {

    private NotificationServer() {
    }

    static void register() {
    }
}
