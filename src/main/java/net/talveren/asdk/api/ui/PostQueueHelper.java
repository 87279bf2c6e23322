package net.talveren.asdk.api.ui;

import net.talveren.asdk.core.ui.CommandInterface;

/**
 * The queue of posts between the pages and the SDK: page commands not yet handed to their
 * listeners and answers not yet run in their pages.
 */
public final class PostQueueHelper {

    private PostQueueHelper() {
    }

    /**
     * Drops every post still waiting, for example before the page is loaded anew.
     */
    public static void clear() {
        // Posts dropped here are never delivered: neither their listeners nor their pages get a
        // call for them.
        CommandInterface.clearPendingPosts();
    }
}
