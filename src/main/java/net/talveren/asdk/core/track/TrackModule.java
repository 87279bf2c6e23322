package net.talveren.asdk.core.track;

import net.talveren.asdk.core.binding.Module;

/**
 * Binds the event tracking services.
 */
public class TrackModule extends Module {

    @Override
    protected void configure() {
        // Tracker is the only class this module binds.
        bind(Tracker.class);
    }
}
