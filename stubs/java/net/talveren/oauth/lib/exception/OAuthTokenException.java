package net.talveren.oauth.lib.exception;

/**
 * Part of the stand-in for the platform maker's OAuth 1.0 client library, which is not
 * published. No usable token to sign a request with.
 */
public class OAuthTokenException extends OAuthException {

    public OAuthTokenException(String message) {
        super(message);
    }

    public OAuthTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
