package net.talveren.oauth.lib.exception;

/**
 * Part of the stand-in for the platform maker's OAuth 1.0 client library, which is not
 * published. An OAuth request could not be signed or sent.
 */
public class OAuthException extends Exception {

    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
