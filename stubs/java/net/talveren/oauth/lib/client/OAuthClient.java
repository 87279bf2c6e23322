package net.talveren.oauth.lib.client;

import java.net.HttpURLConnection;

import net.talveren.oauth.lib.exception.OAuthException;
import net.talveren.oauth.lib.exception.OAuthSignatureException;
import net.talveren.oauth.lib.exception.OAuthTokenException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Part of the stand-in for the platform maker's OAuth 1.0 client library, which is not
 * published. The client of one consumer: its key and secret, the token pair it holds and the
 * user that token belongs to. Signing is handed to oauth-signpost, which adds an
 * "Authorization: OAuth ..." header (HMAC-SHA1, key "consumerSecret&amp;tokenSecret").
 */
public class OAuthClient {

    private final DefaultOAuthConsumer consumer;

    private volatile String userId;

    public OAuthClient(String consumerKey, String consumerSecret) {
        this.consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
    }

    /**
     * @return the token held, or null when there is none
     */
    public String getToken() {
        return consumer.getToken();
    }

    public String getTokenSecret() {
        return consumer.getTokenSecret();
    }

    public void setTokenWithSecret(String token, String tokenSecret) {
        consumer.setTokenWithSecret(token, tokenSecret);
    }

    /**
     * @return the id of the user the access token was issued to, or null before one was
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the consumer that token requests are signed and answered with
     */
    public OAuthConsumer getConsumer() {
        return consumer;
    }

    /**
     * Signs the request with the held token, or with the consumer alone when no token is held.
     * The connection must not be connected yet.
     */
    public void sign(HttpURLConnection connection) throws OAuthException, OAuthSignatureException, OAuthTokenException {
        try {
            consumer.sign(connection);
        } catch (OAuthMessageSignerException e) {
            throw new OAuthSignatureException(e.getMessage(), e);
        } catch (OAuthExpectationFailedException e) {
            throw new OAuthTokenException(e.getMessage(), e);
        } catch (OAuthCommunicationException e) {
            throw new OAuthException(e.getMessage(), e);
        }
    }
}
