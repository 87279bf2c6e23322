package net.talveren.asdk.core.session;

/**
 * The URLs of this application's own scheme, "greeapp&lt;applicationId&gt;", through which the
 * platform's pages hand results back to the SDK.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getScheme() {
        // An unset applicationId is appended as the text "null", so the scheme no longer matches
        // the one the platform was given.
        return "greeapp" + ConfigStore.get("applicationId");
    }

    private static String url(String host) {
        // For example, with applicationId 123, url("success") is the scheme, then "://success".
        return getScheme() + "://" + host;
    }

    /**
     * @return the host of the purchase history link
     */
    public static String getHost() {
        return "history";
    }

    public static String getHistoryPath() {
        return "history";
    }

    /**
     * @return where the authorize page sends the user back, with oauth_token or denied
     */
    public static String getAuthorizedUrlPrefix() {
        return url("authorized");
    }

    public static String getSsoUrlPrefix() {
        return url("sso");
    }

    public static String getExternalUrlPrefix() {
        return url("external");
    }

    public static String getSuccessUrl() {
        return url("success");
    }

    public static String getCancelUrl() {
        return url("cancel");
    }

    public static String getSelectUserScheme() {
        return url("select_user");
    }

    public static String getAccessTokenScheme() {
        return url("access_token");
    }

    public static String getStartAuthorizationScheme() {
        return url("start_authorization");
    }

    /**
     * @return the start-authorization URL that the migration server sends for a trusted
     *         authorization
     */
    public static String getTrustedAuthorizationUrl() {
        // This is the start-authorization URL with the path "/trusted" added.
        return getStartAuthorizationScheme() + "/trusted";
    }

    /**
     * @return the part of the scheme before the application id
     */
    public static String getSchemePrefix() {
        // This is the same literal that getScheme puts in front of the application id, so the two
        // must change together.
        return "greeapp";
    }

    /**
     * @return the host of the deposit screen, where uncommitted orders are resent and items
     *         bought
     */
    public static String getDepositHost() {
        return "deposit";
    }
}
