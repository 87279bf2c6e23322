package net.talveren.stub;

/**
 * Stand-in for the reward promotion server (reward*.platform.example): promotion pages and action reports.
 */
final class RewardServer {

    private RewardServer() {
    }

    static void register() {
    }
}
