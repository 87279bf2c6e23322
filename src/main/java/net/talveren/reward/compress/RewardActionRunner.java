/*
 * Deferred task that starts a RewardRequestTask using the context, site id and site key read from
 * a GreeRewardAction, and executes that task with the action's URL.
 */
package net.talveren.reward.compress;

import net.talveren.reward.sdk.GreeRewardAction;

public final class RewardActionRunner implements Runnable {
    private GreeRewardAction action;

    public RewardActionRunner(GreeRewardAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // The values are read from the action when run() executes, not when the runner is created.
        new RewardRequestTask(GreeRewardAction.accessContext(this.action), 
          GreeRewardAction.accessSiteId(this.action), GreeRewardAction.accessSiteKey(this.action))
                .execute(GreeRewardAction.accessUrl(this.action));
    }
}
