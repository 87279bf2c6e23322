package net.talveren.asdk.core.session;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws NullPointerException with the message when reference is null
     */
    public static <T> T checkNotNull(T reference, String message) {
        // The reference is returned, so a value can be checked and assigned in one expression.
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
