package net.talveren.oauth.lib.exception;

/**
 * Part of the stand-in for the platform maker's OAuth 1.0 client library, which is not
 * published. A request could not be signed.
 */
public class OAuthSignatureException extends OAuthException {

    public OAuthSignatureException(String message) {
        super(message);
    }

    public OAuthSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
