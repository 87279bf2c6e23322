package net.talveren.oauth.lib.exception;

/**
 * Part of the stand-in for the platform maker's OAuth 1.0 client library, which is not
 * published. A token request failed.
 */
public class OAuthRequestException extends OAuthException {

    public OAuthRequestException(String message) {
        super(message);
    }

    public OAuthRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
