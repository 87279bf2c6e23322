package net.talveren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, as the device would, while the SDK's background work and the stand-in
 * server answer.
 */
public final class Wait {

    private Wait() {
    }

    /**
     * @throws AssertionError when the condition is not met within thirty seconds
     */
    public static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, so time spent in idle() and in the condition counts
        // toward the thirty seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on the main looper; without this, answers posted there never
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
