package net.talveren.asdk.core.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.talveren.asdk.core.endpoint.ServerConfig;

/**
 * The platform's URLs. Each service has its own host, named like ServerConfig's connect host
 * for the configured developmentMode, for example https://os-sb.platform.example in sandbox.
 */
public final class ApiEndpoints {

    private ApiEndpoints() {
    }

    private static String host(String service) {
        return new ServerConfig().getConnectUrl().replaceFirst("connect", service);
    }

    public static boolean isProduction() {
        return "production".equals(ConfigStore.get("developmentMode"));
    }

    /**
     * @return the REST API's root, without a trailing "/"
     */
    public static String getApiEndpoint() {
        return host("os") + "/api/rest";
    }

    /**
     * @param path an API path such as "@me/myapp"; a leading "/" is allowed
     */
    public static String getApiUrl(String path) {
        return getApiEndpoint() + (path.startsWith("/") ? path : "/" + path);
    }

    public static String getSdkUrl(String name) {
        return host("sdk") + "/" + name;
    }

    public static String getDeviceUsersUrl() {
        return getApiUrl("people/@device/@self");
    }

    /**
     * @return the platform's web root, without a trailing "/"
     */
    public static String getRootUrl() {
        return host("www");
    }

    public static String getDomainUrl(String domain) {
        return "https://" + domain;
    }

    /**
     * @return the URL that an application id is appended to, to give that application's page
     */
    public static String getAppUrlPrefix() {
        return host("apps") + "/";
    }

    public static String getAppUrl(String applicationId) {
        return getAppUrlPrefix() + applicationId;
    }

    /**
     * Percent-encodes as RFC 3986 asks: only letters, digits and "-._~" stay as they are.
     */
    public static String encodeStrict(String value) {
        return encodeLegacy(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Encodes as an HTML form does (URLEncoder, UTF-8): a space becomes "+".
     */
    public static String encodeLegacy(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
