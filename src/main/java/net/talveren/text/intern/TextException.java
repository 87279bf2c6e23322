/*
 * IOException for text-processing failures, carrying a message, a cause or both.
 */
package net.talveren.text.intern;

import java.io.IOException;

public final class TextException
  extends IOException {
    private static final long serialVersionUID = 1L;

    public TextException(String message) {
        super(message);
    }

    public TextException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    /**
     * This constructor leaves the message null and sets only the cause.
     */
    public TextException(Throwable cause) {
        initCause(cause);
    }
}
