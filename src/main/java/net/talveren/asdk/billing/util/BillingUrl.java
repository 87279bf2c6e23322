package net.talveren.asdk.billing.util;

import java.util.Locale;

import net.talveren.asdk.core.session.ConfigStore;

public class BillingUrl {
    private static final String ENV_PRODUCTION = "production";
    public static final String MODE_DEVELOP = "develop";
    public static final String MODE_DEVELOPSANDBOX = "developSandbox";
    private static final String ENV_SANDBOX = "sandbox";
    public static final String MODE_STAGINGSANDBOX = "stagingSandbox";
    public static final String MODE_STAGING = "staging";
    public static final String MODE_SANDBOX = "sandbox";
    public static final String PURCHASE_PARAM_PRODUCT_ID = "product_id";
    private static final String ROOT_FQDN = "platform.example";
    private static final String ROOT_DEV_FQDN = "platform-dev.example";
    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    private static final String SUFFIX_PRODUCTION = "";
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String TPAY_PREFIX = "payment";
    private static final String TPAY_POSTFIX_COIN_SHOP = "mode=top&course=coin_once_local";
    private static final String TPAY_POSTFIX_COMMIT = "local_commit";
    private static final String TPAY_POSTFIX_COMMIT_PBL = "commit";
    private static final String TPAY_POSTFIX_PRODUCT_LIST = "local_product_list";
    private static final String HELP_PREFIX = "help";
    private static final String HELP_POSTFIX = "action=form";
    private static final String ID_PREFIX = "id";
    private static final String ID_POSTFIX_RELOGIN = "action=relogin";
    private static final String TPAY_POSTFIX_RESOURCE_LIST = "mode=static&act=page&page=resources_purchase_list";
    /**
     * Selects the development root domain; only the develop and developSandbox modes in initialize
     * set it, and nothing here sets it back to false.
     */
    private static boolean sIsDevelop = false;

    /**
     * Text inserted between the host prefix and the root domain; the empty default gives
     * production hosts such as "payment.platform.example".
     */
    private static String sDevSuffix = SUFFIX_PRODUCTION;

    public static String getCoinShopUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_COIN_SHOP;
    }

    public static String getCommitUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_COMMIT);
    }

    public static String getCommitUrlForPBL() {
        return getTpayOnceGooglePbl(TPAY_POSTFIX_COMMIT_PBL);
    }

    private static String getFqdn(String prefix) {
        String devSfx = sDevSuffix;
        // without a prefix the leading "-" of the suffix is dropped
        if (prefix.equals("") && sDevSuffix.startsWith("-")) {
            devSfx = sDevSuffix.substring(1);
        }
        // Example: prefix "help" with suffix "-sb" gives "help-sb.platform.example"; an empty
        // prefix with "-sb" gives "sb.platform.example".
        return prefix + devSfx + "." + getRootFqdn();
    }

    private static String getHelp() {
        return getSecureUrl(HELP_PREFIX);
    }

    public static String getHelpUrl() {
        return getHelp() + "?" + HELP_POSTFIX;
    }

    private static String getId() {
        return getSecureUrl(ID_PREFIX);
    }

    /**
     * Fixed address that ignores the configured environment and root domain.
     */
    public static String getPendingWarningPageUrl() {
        return "https://platform-portal.example/r/136383/1?guid=ON";
    }

    public static String getProductListUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PRODUCT_LIST);
    }

    public static String getReloginUrl() {
        return getId() + "?" + ID_POSTFIX_RELOGIN;
    }

    public static String getRootFqdn() {
        if (sIsDevelop) {
            return ROOT_DEV_FQDN;
        } else {
            return ROOT_FQDN;
        }

    }

    private static String getSecureScheme() {
        return SCHEME_HTTPS;
    }

    private static String getSecureUrl(String prefix) {
        return getUrl(prefix, true);
    }

    private static String getTpay() {
        return getSecureUrl(TPAY_PREFIX);
    }

    private static String getTpayOnceGoogleIAB(String postfix) {
        return getTpay() + "?mode=once&act=google_iab_" + postfix;
    }

    private static String getTpayOnceGooglePbl(String postfix) {
        return getTpay() + "?mode=once&act=google_pbl_" + postfix;
    }

    private static String getUrl(String prefix, boolean isSecure) {
        String scheme = isSecure ? getSecureScheme() : SCHEME_HTTP;
        return scheme + getFqdn(prefix) + "/";
    }

    public static String getWalletResourceUrl() {
        return (getTpay() + "?" + TPAY_POSTFIX_RESOURCE_LIST);
    }

    /**
     * A missing developmentMode falls back to sandbox mode. Example: develop with serverUrlSuffix
     * "a" and serverUrlDevSuffix "b" gives the suffix "-dev-a.b" on the development root, so
     * payment hosts become "payment-dev-a.b.platform-dev.example".
     */
    public static void initialize() {
        String devMode = ConfigStore.get("developmentMode");
        String serverUrlSuffix = ConfigStore.get("serverUrlSuffix");
        String serverUrlDevSuffix = ConfigStore.get("serverUrlDevSuffix");
        String environment = ENV_SANDBOX;
        if (devMode != null) {
            environment = devMode;
        }

        // Mode names are compared case-sensitively here; only the fallback branch's value is
        // lowercased, by setDevSuffix.
        if (environment.equals(MODE_DEVELOP)) {
            setDevSuffix("-dev-" + serverUrlSuffix + "." + serverUrlDevSuffix);
            sIsDevelop = true;
        } else if (environment.equals(MODE_DEVELOPSANDBOX)) {
            setDevSuffix("-sb-dev-" + serverUrlSuffix + "." + serverUrlDevSuffix);
            sIsDevelop = true;
        } else if (environment.equals(MODE_STAGINGSANDBOX)) {
            // Example: serverUrlSuffix "2" gives "-sb2", which isSandbox treats as sandbox.
            setDevSuffix(SUFFIX_SANDBOX + serverUrlSuffix);
        } else if (environment.equals(MODE_STAGING)) {
            // Example: serverUrlSuffix "2" gives "-2", which is not a sandbox suffix.
            setDevSuffix("-" + serverUrlSuffix);
        } else if (environment.equals(MODE_SANDBOX)) {
            setDevSuffix(SUFFIX_SANDBOX);
        } else {
            // any other mode is used as the suffix itself
            setDevSuffix(environment);
        }
    }

    /**
     * True for any suffix beginning "-sb", which covers sandbox, stagingSandbox and
     * developSandbox; develop and staging suffixes do not qualify.
     */
    public static boolean isSandbox() {
        return sDevSuffix.startsWith(SUFFIX_SANDBOX);
    }

    /**
     * Lowercases with Locale.US so that mode text is not changed by the device language; "sandbox"
     * and "sb" become "-sb", and "production" or an empty string become the empty production
     * suffix. Any other text, such as "Qa", is stored lowercased as "qa", giving hosts like
     * "paymentqa.platform.example".
     */
    private static void setDevSuffix(String suffix) {
        if (suffix == null) {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        suffix = suffix.toLowerCase(Locale.US);
        if (suffix.equals(ENV_SANDBOX) || suffix.equals("sb")) {
            suffix = SUFFIX_SANDBOX;
        } else if (suffix.equals(ENV_PRODUCTION) || suffix.equals(SUFFIX_PRODUCTION)) {
            suffix = SUFFIX_PRODUCTION;
        }

        sDevSuffix = suffix;
    }
}
