package net.talveren.asdk.core.session;

import android.net.Uri;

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
        // Any other mode, or none set, counts as not production.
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
        // "@me/myapp" and "/@me/myapp" both give the root followed by "/@me/myapp"; a null path
        // throws NullPointerException.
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
        // The domain is used as given, always with https.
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
     * @return the platform's web root with a trailing "/"
     */
    public static String webRootUrl() {
        return getRootUrl() + "/";
    }

    /**
     * @return the configured cookie domain, moved to the development domain in develop mode
     */
    public static String resolveDomain(String domain) {
        if ("develop".equals(ConfigStore.get("developmentMode"))) {
            return domain.replace("platform.example", "platform-dev.example");
        }
        return domain;
    }

    /**
     * @return true for http and https URLs on the platform's own hosts
     */
    public static boolean isTrustedUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Only subdomains match: the bare host "platform.example" lacks the leading dot and gives
        // false.
        return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && host != null
                && (host.endsWith(".platform.example") || host.endsWith(".platform-dev.example"));
    }

    /**
     * @return the dashboard pages' base, where pages are told apart by the part after "#"
     */
    public static String getBaseUrl() {
        return host("games") + "/";
    }

    public static boolean usesHashNavigation(String url) {
        // Null gives false, as does any URL outside the games host.
        return url != null && url.startsWith(getBaseUrl());
    }

    public static String getDashboardUrl() {
        return getBaseUrl() + "dashboard/";
    }

    /**
     * @return the dashboard of the platform's own application
     */
    public static String getGreeAppDashboardUrl() {
        return getBaseUrl() + "app/dashboard/";
    }

    private static String idUrl(String path) {
        return host("id") + path;
    }

    public static String getRequestTokenUrl() {
        return idUrl("/oauth/request_token");
    }

    /**
     * @return the authorize page; it holds a query, so parameters follow with "&amp;"
     */
    public static String getAuthorizeUrl() {
        return idUrl("/oauth/authorize?app_id=" + ConfigStore.get("applicationId"));
    }

    public static String getAccessTokenUrl() {
        return idUrl("/oauth/access_token");
    }

    public static String getSetupUrl() {
        return idUrl("/setup");
    }

    public static String getReauthorizeUrl() {
        return idUrl("/reauthorize");
    }

    /**
     * @return the upgrade page; it holds a query, so parameters follow with "&amp;"
     */
    public static String getUpgradeUrl() {
        return idUrl("/upgrade?app_id=" + ConfigStore.get("applicationId"));
    }

    public static String getLogoutUrl() {
        return idUrl("/logout");
    }

    public static String getLoginUrl() {
        return idUrl("/api/login");
    }

    public static String getLoginByUserIdUrl() {
        return idUrl("/api/login_by_user_id");
    }

    public static String getSessionUrl() {
        return idUrl("/api/session");
    }

    public static String getSsoConfirmUrl() {
        return idUrl("/api/sso_confirm");
    }

    public static String getAgreementUrl() {
        return idUrl("/api/agreement");
    }

    public static String getBirthVerifyUrl() {
        return idUrl("/api/birth_verify");
    }

    public static String getIdTokenUrl() {
        return getApiUrl("idtoken/@me");
    }

    public static String getAuthDialogUrl() {
        return idUrl("/auth_dialog");
    }

    public static String getMigrationDialogUrl() {
        return idUrl("/migration/dialog");
    }

    /**
     * @return the migration request; it holds a query, so parameters follow with "&amp;"
     */
    public static String getMigrationUrl() {
        return idUrl("/migration/start?app_id=" + ConfigStore.get("applicationId"));
    }

    /**
     * The migration popup shows the authorization page itself rather than following it as
     * requests.
     */
    public static boolean loadsAuthorizationInWebView() {
        return true;
    }

    /**
     * Percent-encodes as RFC 3986 asks: only letters, digits and "-._~" stay as they are.
     */
    public static String encodeStrict(String value) {
        // The order holds because encodeLegacy has already turned a literal "+" into "%2B", so any
        // "+" left stands for a space; "a b*~" gives "a%20b%2A~".
        return encodeLegacy(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Encodes as an HTML form does (URLEncoder, UTF-8): a space becomes "+".
     */
    public static String encodeLegacy(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the signed-in user's unread notification counts per category, for this application
     */
    public static String getBadgeUrl() {
        return getApiUrl("badge/@me/@app");
    }

    /**
     * The payment service keeps a purchase until the application commits it, so uncommitted
     * orders are always checked.
     *
     * @return true if the check for uncommitted orders is to be skipped
     */
    public static boolean skipsUncommittedOrderCheck() {
        return false;
    }

    /**
     * @return where the device registers its installation and gets its device id
     */
    public static String getDeviceInfoUrl() {
        return getSdkUrl("deviceinfo");
    }
}
