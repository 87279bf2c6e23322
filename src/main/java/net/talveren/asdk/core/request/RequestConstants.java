package net.talveren.asdk.core.request;

/**
 * Holds shared messages and enums; it has no instances, which the private constructor enforces.
 */
public final class RequestConstants {
    public static final boolean DEBUG_MODE = false;

    public static final String NOT_LOGGED_IN = "User is not logged in";

    public static final String NETWORK_DISABLED_MESSAGE =
            "Network requests disabled by application.";

    /**
     * HTTP request methods.
     */
    public static enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * The AuthType indicates how a request should be authenticated.
     */
    public enum AuthType {
        /**
         * _3LEGGED is the RequestBuilder default; _NONE adds no signature.
         */
        _3LEGGED, _2LEGGED, _NONE
    };

    private RequestConstants() {}
}
