/*
 * Builds a POST URL and a form body carrying OAuth 1.0 parameters signed with HMAC-SHA1. Every
 * field is static, so all instances share the URLs, the parameter map and the flags. The
 * constructor reads the debug and sample flags. init creates the map and computes postUrl and
 * baseUrl. initOAuth adds the user and token fields and has the auth service sign a dummy request
 * to collect the nonce, timestamp and the rest. getPostData then signs and encodes the body, and
 * returns an empty body until init and initOAuth have both succeeded.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.ApiStrings;
import net.talveren.asdk.api.auth.Authorization;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ConfigStore;

public class PostGenerator {
    private static final String TAG = "PostGen";
    /**
     * Returned by getPostUrl: firstPageURL or the built host, then a query separator, use_iframe
     * and the encoded user agent.
     */
    private static String postUrl;
    /**
     * URL placed in the signature base and signed by initOAuth. It equals postUrl before the
     * suffix only when firstPageURL is used; otherwise it is the built host without its query.
     */
    private static String baseUrl;
    /**
     * The TreeMap keeps keys sorted, but the signature base and the body write keys in fixed
     * orders of their own.
     */
    private static Map<String, String> oauthParams;
    /**
     * init sets ready and resets tokenFetched, so initOAuth must run again after each init before
     * getPostData returns data.
     */
    private static boolean tokenFetched;
    private static boolean ready;
    /**
     * Set when HMAC signing yields no bytes. While it is set, buildPostData skips signing and the
     * body carries an empty signature, until fetchOAuthHeaders clears it.
     */
    private static boolean signatureFailed;
    private static boolean debugEnabled;
    /**
     * When true, the signature base also includes act, guid and mode, matching the query that
     * buildBaseUrl appends.
     */
    private static boolean sampleMode;

    /**
     * Each new instance overwrites the shared flags; Boolean.valueOf gives true only for the text
     * true, in any case.
     */
    public PostGenerator() {
        debugEnabled = Boolean.valueOf(ConfigStore.get("enablePostGenDebug", "false"));
        sampleMode = Boolean.valueOf(ConfigStore.get("enableSamplePost", "false"));
    }

    /*
     * Build request URL string.
     */
    private String buildBaseUrl(String mode) {
        // Marks sample mode so the signature base includes the three query parameters added below.
        // Because the flag is static, later init calls also take the sample branch until an
        // instance is constructed again.
        sampleMode = true;
        StringBuilder buf = new StringBuilder();
        String serverUrlSuffix = ConfigStore.get("serverUrlSuffix");
        buf.append("https://mpf");
        // A null mode counts as sandbox; a name outside the six handled gets the host with no
        // prefix.
        if (mode == null) {
            mode = "sandbox";
        }
        if (mode.equals("develop")) {
            buf.append("-dev-").append(serverUrlSuffix).append(".dev.platform.example/");
        } else if (mode.equals("developSandbox")) {
            buf.append("-sb-dev-").append(serverUrlSuffix).append(".dev.platform.example/");
        } else if (mode.equals("staging")) {
            buf.append("-").append(serverUrlSuffix).append(".platform.example/");
        } else if (mode.equals("stagingSandbox")) {
            buf.append("-sb").append(serverUrlSuffix).append(".platform.example/");
        } else {
            // add host prefix for sandbox and production modes.
            if (mode.equals("sandbox")) {
                buf.append("-sb").append(".platform.example/");
            } else if (mode.equals("production")) {
                buf.append("-stg7").append(".platform.example/");
            } else {
                buf.append(".platform.example/");
            }
        }
        String urlInfo = buf.toString();

        baseUrl = urlInfo;
        if (debugEnabled) {
            Logger.debug(TAG, "[SURL] " + baseUrl);
        }
        // These three also go into the map, though buildSignatureBase writes them as fixed text
        // rather than reading them from it.
        oauthParams.put("mode", "ggp");
        oauthParams.put("act", "noiframe");
        oauthParams.put("guid", "ON");
        return urlInfo + "?mode=ggp&act=noiframe&guid=ON";
    }

    private void fetchOAuthHeaders(URI uri) {
        try {
            // The request is only signed, never sent, so a plain HttpURLConnection that cannot
            // connect holds it. The platform's own connection class would hide the Authorization
            // value from getRequestProperty.
            HttpURLConnection conn = new HttpURLConnection(uri.toURL()) {
                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
            conn.setRequestMethod("GET");

            // After signing, the Authorization value is read back from the request and split
            // into oauthParams.
            DependencyInjector.get(AuthService.class).signWithStoredToken(conn);

            String oauthString = conn.getRequestProperty("Authorization");
            if (oauthString != null) {
                // Strips "OAuth " and every quote, then splits on ", " and on "=". For example,
                // OAuth a="1", b="2" gives a=1 and b=2. Text after a second "=" in a pair is
                // dropped.
                String[] params = oauthString.replaceAll("OAuth ", "").replaceAll("\"", "").split(", ");
                for (String param : params) {
                    // A pair with no = throws on index 1. The outer catch logs it, the pairs
                    // before it stay stored and tokenFetched stays false. A repeated name
                    // overwrites the earlier value.
                    String[] nameAndValue = param.split("=");
                    oauthParams.put(nameAndValue[0], nameAndValue[1]);
                }
                tokenFetched = true;
            }
        } catch (Exception e) {
            Logger.debug("", e);
        }
        // tokenFetched is set only when the signed values were stored, so getPostData sends an
        // empty body rather than failing on missing values. Clearing signatureFailed lets the next
        // signing attempt run again.
        signatureFailed = false;
    }

    /**
     * All eleven keys must be in oauthParams, since each value goes through URLEncoder.encode. The
     * one-argument encode uses the platform default charset.
     */
    private String buildPostData() {
        // Signs on every call so the signature covers the current map; after a failure the empty
        // signature is kept.
        if (!signatureFailed) {
            signRequest();
        }

        StringBuilder buf = new StringBuilder();
        buf.append("opensocial_app_id=" + URLEncoder.encode(oauthParams.get("opensocial_app_id")) + "&");
        buf.append("opensocial_viewer_id=" + URLEncoder.encode(oauthParams.get("opensocial_viewer_id")) + "&");
        buf.append("opensocial_owner_id=" + URLEncoder.encode(oauthParams.get("opensocial_owner_id")) + "&");
        buf.append("oauth_consumer_key=" + URLEncoder.encode(oauthParams.get("oauth_consumer_key")) + "&");
        buf.append("oauth_nonce=" + URLEncoder.encode(oauthParams.get("oauth_nonce")) + "&");
        buf.append("oauth_signature=" + URLEncoder.encode(oauthParams.get("oauth_signature")) + "&");
        buf.append("oauth_signature_method=" + URLEncoder.encode(oauthParams.get("oauth_signature_method")) + "&");
        buf.append("oauth_timestamp=" + URLEncoder.encode(oauthParams.get("oauth_timestamp")) + "&");
        buf.append("oauth_token=" + URLEncoder.encode(oauthParams.get("oauth_token")) + "&");
        buf.append("oauth_token_secret=" + URLEncoder.encode(oauthParams.get("oauth_token_secret")) + "&");
        buf.append("oauth_version=" + URLEncoder.encode(oauthParams.get("oauth_version")));

        if (debugEnabled) {
            Logger.debug(TAG, "[DATA] " + buf.toString());
        }
        return buf.toString();
    }

    private void signRequest() {
        if (signatureFailed) {
            return;
        }

        // The HMAC key is the consumer secret and the token secret joined by &, as built by
        // signingKey.
        SecretKeySpec keyspec = new SecretKeySpec(signingKey(), "HmacSHA1");
        byte[] sig = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keyspec);
            // The signature base is turned into bytes with the platform default charset.
            sig = mac.doFinal(buildSignatureBase().getBytes());
        } catch (Exception e) {
            Logger.debug("", e);
        }

        if (sig != null) {
            try {
                oauthParams.put("oauth_signature", Base64.encodeToString(sig, Base64.NO_WRAP));
            } catch (Exception e) {
                Logger.debug("", e);
            }
        } else {
            // The empty signature keeps the body's lookup non-null, and the flag stops further
            // signing attempts.
            oauthParams.put("oauth_signature","");
            signatureFailed = true;
        }
    }

    /**
     * Result is POST, the encoded baseUrl and the encoded parameter string, joined by &. Keys are
     * in byte order, so uppercase X comes before lowercase a. Values go in raw and the whole list
     * is encoded once, so a=1&b=2 becomes a%3D1%26b%3D2.
     */
    private String buildSignatureBase() {
        StringBuilder baseStr = new StringBuilder();
        baseStr.append("POST&" + URLEncoder.encode(baseUrl) + "&");
        StringBuilder params = new StringBuilder();
        // init stored the user agent already percent-encoded with %20 for spaces, so it is encoded
        // a second time below along with the rest of the list.
        params.append("X-GREE-User-Agent=" + oauthParams.get("X-GREE-User-Agent") + "&");

        if (sampleMode) {
            params.append("act=noiframe&guid=ON&mode=ggp&");
        }

        params.append("oauth_consumer_key=" + oauthParams.get("oauth_consumer_key") + "&");
        params.append("oauth_nonce=" + oauthParams.get("oauth_nonce") + "&");
        params.append("oauth_signature_method=" + oauthParams.get("oauth_signature_method") + "&");
        params.append("oauth_timestamp=" + oauthParams.get("oauth_timestamp") + "&");
        params.append("oauth_token=" + oauthParams.get("oauth_token") + "&");
        params.append("oauth_token_secret=" + oauthParams.get("oauth_token_secret") + "&");
        params.append("oauth_version=" + oauthParams.get("oauth_version") + "&");
        params.append("opensocial_app_id=" + oauthParams.get("opensocial_app_id") + "&");
        params.append("opensocial_owner_id=" + oauthParams.get("opensocial_owner_id") + "&");
        params.append("opensocial_viewer_id=" + oauthParams.get("opensocial_viewer_id") + "&");
        // The last pair has no trailing &, which closes the list.
        params.append("use_iframe=" + oauthParams.get("use_iframe"));
        if (debugEnabled) {
            Logger.debug(TAG, "[BASE] " + baseStr.toString() + URLEncoder.encode(params.toString()));
        }
        return baseStr.toString() + URLEncoder.encode(params.toString());
    }

    private byte[] signingKey() {
        StringBuffer key = new StringBuffer();

        key.append(ConfigStore.get("consumerSecret") + "&");
        key.append(oauthParams.get("oauth_token_secret"));

        return key.toString().getBytes();
    }

    /**
     * True only after init and a successful initOAuth since that init.
     */
    public boolean isReady() {
        return ready && tokenFetched;
    }

    /**
     * Must run after init, which creates the map and sets baseUrl. It signs a GET of baseUrl with
     * the user's token without sending it.
     */
    public void initOAuth() {
        oauthParams.put("opensocial_app_id", ConfigStore.get("applicationId"));
        oauthParams.put("opensocial_viewer_id", DependencyInjector.get(AuthService.class).getUserId());
        oauthParams.put("opensocial_owner_id", DependencyInjector.get(AuthService.class).getUserId());
        oauthParams.put("oauth_token_secret", DependencyInjector.get(AuthService.class).getTokenSecret());
        fetchOAuthHeaders(URI.create(baseUrl));
    }

    public void init(Context context) {
        oauthParams = new TreeMap<String, String>();

        if (!sampleMode) {
            // The built URL is used only when firstPageURL is not set; buildBaseUrl sets
            // sampleMode, so it must not run when firstPageURL is used.
            postUrl = ConfigStore.get("firstPageURL");
            if (postUrl == null) {
                postUrl = buildBaseUrl(ConfigStore.get("developmentMode"));
            }
        } else {
            postUrl = buildBaseUrl(ConfigStore.get("developmentMode"));
        }

        try {
            // Spaces become %20 instead of URLEncoder's +, so this copy is the one the signature
            // uses.
            oauthParams.put("X-GREE-User-Agent", URLEncoder.encode(WebViewAppUtils.getUserAgent(context), "UTF-8").replaceAll("\\+","%20"));
            oauthParams.put("use_iframe", "false");

            if (!sampleMode) {
                baseUrl = postUrl;
            }

            // A URL with /? and & or ending after /?x gets &; one ending in / gets ?; any other
            // URL without /? gets /?; one ending in /? gets nothing. So a path ending in x becomes
            // x/? before the fixed parameters are added.
            if (postUrl.contains("/?") && postUrl.contains("&")) {
                postUrl = postUrl + "&";
            } else if(postUrl.contains("/?") && postUrl.charAt(postUrl.length() - 1) != '?') {
                postUrl = postUrl + "&";
            } else if(!postUrl.contains("/?") && postUrl.charAt(postUrl.length() - 1) == '/') {
                postUrl = postUrl + "?";
            } else if(!postUrl.contains("/?") && postUrl.charAt(postUrl.length() - 1) != '/') {
                postUrl = postUrl + "/?";
            }

            // This query copy keeps URLEncoder's + for spaces, unlike the signed copy in
            // oauthParams.
            postUrl = postUrl + "use_iframe=false&X-GREE-User-Agent=" + URLEncoder.encode(WebViewAppUtils.getUserAgent(context), "UTF-8");

            ApiStrings.put("X-GREE-User-Agent", URLEncoder.encode(WebViewAppUtils.getUserAgent(context), "UTF-8"));
        } catch (Exception e) {
            Logger.debug("", e);
        }
        ready = true;
        tokenFetched = false;
    }

    public String getPostUrl() {
        if (debugEnabled) {
            Logger.debug(TAG, "[POSTURL] " + postUrl);
        }
        return postUrl;
    }

    /**
     * Returns an empty array unless the user is authorized, init has run and initOAuth has stored
     * the signed values.
     * Bytes use the platform default charset.
     */
    public byte[] getPostData() {
        String data = "";

        if (Authorization.isAuthorized()) {
            if (ready && tokenFetched) {
                data = buildPostData();
            }
        }

        return data.getBytes();
    }
}
