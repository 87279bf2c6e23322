package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's own servers (the id, os and sdk hosts under platform.example):
 * sign-in, the REST API and the SDK's calls. It keeps what it hands out in memory.
 * <p>
 * Sign-in is OAuth 1.0a (HMAC-SHA1): a request token for a registered application, the authorize
 * page, which signs a new user in at the grade it is asked for and sends the browser back to the
 * application's callback with a verifier, then the access token. Signed calls are checked against
 * the secrets handed out; a call whose signature does not check has no user.
 */
public final class PlatformServer {

    private static final String ID = "id.platform.example";
    private static final String OS = "os.platform.example";
    private static final String SDK = "sdk.platform.example";

    /**
     * The platform's users by id, as the REST API gives them ("id", "nickname", "userGrade", ...).
     */
    static final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();

    /**
     * Each access token handed out, with its user id and secret.
     */
    static final Map<String, String[]> accessTokens = new ConcurrentHashMap<String, String[]>();

    /**
     * The registered applications: consumer key and secret (the app's configuration holds them).
     */
    static final Map<String, String> consumers = new ConcurrentHashMap<String, String>(
            Map.of("stand-in-consumer-key", "stand-in-consumer-secret"));

    /**
     * A request token: its secret, the callback it was asked with, and once the authorize page
     * signed a user in, that user and the verifier.
     */
    static final class RequestToken {
        final String secret = "RTS" + UUID.randomUUID();
        String callback;
        volatile String userId;
        volatile String verifier;
    }

    static final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<String, RequestToken>();

    /**
     * The users signed in to the platform's pages, by the UUID of the device's installation.
     */
    static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    /**
     * The device ids handed out, by installation UUID.
     */
    static final Map<String, String> devices = new ConcurrentHashMap<String, String>();

    /**
     * The installations that may not play at grade 1.
     */
    static final Set<String> grade1Closed = ConcurrentHashMap.newKeySet();

    /**
     * The passwords of the users who can sign in with their nickname and a password.
     */
    static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    /**
     * The users who have still to agree to the terms of use.
     */
    static final Set<String> mustAgree = ConcurrentHashMap.newKeySet();

    /**
     * Whether the next sign-in has to be confirmed on a page (the SSO confirm step).
     */
    static final AtomicBoolean confirmNextSignIn = new AtomicBoolean();

    /**
     * The migrations under way (the cookie's value) and the account each moves to, from the
     * migration request until the sign-in that follows it.
     */
    static final Map<String, String> migrations = new ConcurrentHashMap<String, String>();

    private static final String MIGRATION = "gmig";

    private static final AtomicInteger nextId = new AtomicInteger(5000);

    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private PlatformServer() {
    }

    static void register() {
        StandInServer.route(ID, "/logout", exchange ->
                exchange.respond(200, "text/plain; charset=UTF-8", "logged out"));
        StandInServer.route(ID, "/api/birth_verify", PlatformServer::verifyBirthday);
        StandInServer.route(ID, "/oauth/request_token", PlatformServer::requestToken);
        StandInServer.route(ID, "/oauth/authorize", PlatformServer::authorizePage);
        StandInServer.route(ID, "/oauth/access_token", PlatformServer::accessToken);
        StandInServer.route(ID, "/api/sso_confirm", exchange -> answerSigned(exchange, confirmNextSignIn.getAndSet(false)
                ? "{\"confirm_uri\":\"https://" + ID + "/auth_dialog\"}" : "{}"));
        StandInServer.route(ID, "/api/session", PlatformServer::newSession);
        StandInServer.route(ID, "/setup", PlatformServer::setupPage);
        StandInServer.route(ID, "/upgrade", PlatformServer::upgradePage);
        StandInServer.route(OS, "/api/rest/people/@me/@self", PlatformServer::me);
        StandInServer.route(OS, "/api/rest/idtoken/@me", exchange -> answerSigned(exchange, "{}"));
        StandInServer.route(SDK, "/deviceinfo", PlatformServer::deviceInfo);
        StandInServer.route(SDK, "/appstart", exchange -> answerSigned(exchange, "{}"));
        StandInServer.route(ID, "/api/login", PlatformServer::login);
        StandInServer.route(ID, "/api/login_by_user_id", PlatformServer::login);
        StandInServer.route(ID, "/api/agreement", PlatformServer::agreement);
        StandInServer.route(ID, "/agreement", exchange -> page(exchange, "<p>利用規約</p>"));
        StandInServer.route(ID, "/auth_dialog", exchange -> page(exchange, "<p>認証</p>"));
        StandInServer.route(ID, "/migration/dialog", PlatformServer::migrationDialog);
        StandInServer.route(ID, "/migration/start", PlatformServer::startMigration);
    }

    /**
     * Adds a user, or changes the grade of a known one.
     */
    public static synchronized JsonObject addUser(String id, int grade) {
        JsonObject user = users.get(id);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("nickname", "user" + id);
            users.put(id, user);
        }
        user.addProperty("userGrade", grade);
        return user;
    }

    /**
     * @return a new access token of the user and its secret
     */
    public static String[] issueAccessToken(String userId) {
        String[] token = {"AT" + UUID.randomUUID(), "ATS" + UUID.randomUUID()};
        accessTokens.put(token[0], new String[] {userId, token[1]});
        return token;
    }

    /**
     * Closes grade 1 (guest play) to an installation, as the platform does for some devices.
     */
    public static void closeGrade1(String uuid) {
        grade1Closed.add(uuid);
    }

    /**
     * Lets the user sign in with a password, as "user&lt;id&gt;".
     */
    public static void setPassword(String userId, String password) {
        passwords.put(userId, password);
    }

    /**
     * Asks the user to agree to the terms of use at the next check.
     */
    public static void requireAgreement(String userId) {
        mustAgree.add(userId);
    }

    public static void confirmNextSignIn() {
        confirmNextSignIn.set(true);
    }

    /**
     * @return the id of the user whose access token signed the request, or null when it was not
     *         signed with an access token handed out here and its secret
     */
    public static String userOf(StandInServer.Exchange exchange) {
        Map<String, String> oauth = oauthParams(exchange);
        String[] token = oauth.get("oauth_token") == null ? null : accessTokens.get(oauth.get("oauth_token"));
        return token != null && signedWith(exchange, oauth, token[1]) ? token[0] : null;
    }

    /**
     * @return true when a registered application signed the request with its own key alone
     *         (2-legged)
     */
    public static boolean signedByApplication(StandInServer.Exchange exchange) {
        Map<String, String> oauth = oauthParams(exchange);
        return oauth.get("oauth_token") == null && signedWith(exchange, oauth, "");
    }

    /**
     * @return the oauth_* parameters of the Authorization header, decoded
     */
    private static Map<String, String> oauthParams(StandInServer.Exchange exchange) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String authorization = exchange.header("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher matcher = PARAM.matcher(authorization);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * Checks the HMAC-SHA1 signature (OAuth 1.0, RFC 5849 3.4): the base string is the method, the
     * URL and the sorted parameters of the query, the header and a form body; the key is the
     * consumer secret and the token secret.
     */
    private static boolean signedWith(StandInServer.Exchange exchange, Map<String, String> oauth, String tokenSecret) {
        String consumerSecret = oauth.get("oauth_consumer_key") == null ? null : consumers.get(oauth.get("oauth_consumer_key"));
        String signature = oauth.get("oauth_signature");
        // Only the signature is checked here: oauth_timestamp and oauth_nonce are never looked at,
        // so the same signed request passes any number of times. RFC 5849 has a server refuse a
        // nonce, timestamp and token combination it has already seen.
        if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return false;
        }
        List<String[]> params = new ArrayList<String[]>();
        addParams(params, exchange.query);
        Map<String, String> header = new LinkedHashMap<String, String>(oauth);
        header.remove("oauth_signature");
        header.remove("realm");
        addParams(params, header);
        String contentType = exchange.header("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, exchange.form());
        }
        params.sort(Comparator.<String[], String>comparing(param -> param[0]).thenComparing(param -> param[1]));
        List<String> pairs = new ArrayList<String>();
        for (String[] param : params) {
            pairs.add(param[0] + "=" + param[1]);
        }
        String base = exchange.method.toUpperCase() + "&" + encode("https://" + exchange.host.toLowerCase() + exchange.path)
                + "&" + encode(String.join("&", pairs));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addParams(List<String[]> params, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            params.add(new String[] {encode(value.getKey()), encode(value.getValue())});
        }
    }

    /**
     * Percent-encodes as OAuth asks (RFC 3986: only letters, digits and "-._~" stay).
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void form(StandInServer.Exchange exchange, int status, String form) throws IOException {
        exchange.respond(status, "application/x-www-form-urlencoded", form);
    }

    /**
     * A request token for a registered application, for the callback it names.
     */
    private static void requestToken(StandInServer.Exchange exchange) throws IOException {
        Map<String, String> oauth = oauthParams(exchange);
        if (!signedWith(exchange, oauth, "") || oauth.get("oauth_callback") == null) {
            form(exchange, 401, "oauth_problem=signature_invalid");
            return;
        }
        String token = "RT" + UUID.randomUUID();
        RequestToken requestToken = new RequestToken();
        requestToken.callback = oauth.get("oauth_callback");
        requestTokens.put(token, requestToken);
        form(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + requestToken.secret
                + "&oauth_callback_confirmed=true");
    }

    /**
     * The authorize page: the person signs in as a new user at the grade asked for (2 when none),
     * and the browser goes back to the callback with the token and a verifier. With the cookie of a
     * migration under way, the person signs in as the account it moves to, and the page ends with
     * the application's access-token URL instead.
     */
    private static void authorizePage(StandInServer.Exchange exchange) throws IOException {
        String token = exchange.query.get("oauth_token");
        RequestToken requestToken = token == null ? null : requestTokens.get(token);
        if (requestToken == null || requestToken.userId != null) {
            exchange.respond(400, "text/html; charset=UTF-8", "<p>This sign-in has expired.</p>");
            return;
        }
        String migration = cookie(exchange, MIGRATION);
        String moving = migration == null ? null : migrations.remove(migration);
        String grade = exchange.query.get("grade");
        String userId = moving != null ? moving : String.valueOf(nextId.getAndIncrement());
        if (moving == null) {
            addUser(userId, grade == null ? 2 : Integer.parseInt(grade));
        }
        requestToken.verifier = "V" + UUID.randomUUID();
        requestToken.userId = userId;
        String back = moving != null ? scheme(exchange) + "://access_token" : requestToken.callback;
        exchange.redirect(302, back + "?oauth_token=" + token + "&oauth_verifier=" + requestToken.verifier);
    }

    /**
     * Exchanges a request token that a user authorized, with its verifier, for an access token of
     * that user; the request token is used up.
     */
    private static void accessToken(StandInServer.Exchange exchange) throws IOException {
        Map<String, String> oauth = oauthParams(exchange);
        String token = oauth.get("oauth_token");
        RequestToken requestToken = token == null ? null : requestTokens.get(token);
        if (requestToken == null || !signedWith(exchange, oauth, requestToken.secret)) {
            form(exchange, 401, "oauth_problem=token_rejected");
            return;
        }
        if (requestToken.userId == null || !requestToken.verifier.equals(oauth.get("oauth_verifier"))) {
            form(exchange, 401, "oauth_problem=verifier_invalid");
            return;
        }
        requestTokens.remove(token);
        String[] accessToken = issueAccessToken(requestToken.userId);
        form(exchange, 200, "oauth_token=" + accessToken[0] + "&oauth_token_secret=" + accessToken[1]
                + "&user_id=" + requestToken.userId);
    }

    /**
     * Answers a 3-legged call with the given JSON, or 401 when no user signed it.
     */
    private static void answerSigned(StandInServer.Exchange exchange, String json) throws IOException {
        if (userOf(exchange) == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
        } else {
            exchange.json(200, json);
        }
    }

    /**
     * The signed-in user, as the people API gives it.
     */
    private static void me(StandInServer.Exchange exchange) throws IOException {
        String userId = userOf(exchange);
        if (userId == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("totalResults", 1);
        JsonArray entry = new JsonArray();
        entry.add(users.get(userId));
        answer.add("entry", entry);
        exchange.json(200, answer.toString());
    }

    /**
     * A web session of the signed-in user on the calling device (the call's context names it):
     * the platform's pages that the device loads next, with its UUID, know the user.
     */
    private static void newSession(StandInServer.Exchange exchange) throws IOException {
        String userId = userOf(exchange);
        String uuid = contextOf(exchange).get("uuid").getAsString();
        if (userId == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        sessions.put(uuid, userId);
        exchange.json(200, "{}");
    }

    /**
     * @return the "context" parameter of a call: JSON, URL-safe Base64
     */
    private static JsonObject contextOf(StandInServer.Exchange exchange) {
        String context = exchange.query.get("context");
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(context), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * The setup page: the person chooses to sign in, and the page asks the application to start a
     * sign-in at grade 2.
     */
    private static void setupPage(StandInServer.Exchange exchange) throws IOException {
        exchange.redirect(302, scheme(exchange) + "://start_authorization?grade=2");
    }

    /**
     * The upgrade page: the user of the device's session goes up to the target grade and the page ends with the
     * application's success URL; without a session it ends with the cancel URL.
     */
    private static void upgradePage(StandInServer.Exchange exchange) throws IOException {
        String uuid = exchange.header("X-Device-Uuid");
        String userId = uuid == null ? null : sessions.get(uuid);
        String target = exchange.query.get("target_grade");
        if (userId == null || target == null) {
            exchange.redirect(302, scheme(exchange) + "://cancel");
            return;
        }
        addUser(userId, Math.max(Integer.parseInt(target), users.get(userId).get("userGrade").getAsInt()));
        exchange.redirect(302, scheme(exchange) + "://success");
    }

    private static String scheme(StandInServer.Exchange exchange) {
        return "greeapp" + exchange.query.getOrDefault("app_id", "10001");
    }

    /**
     * Registers an installation (2-legged): its device id, and whether grade 1 is closed to it.
     */
    private static void deviceInfo(StandInServer.Exchange exchange) throws IOException {
        if (!signedByApplication(exchange)) {
            exchange.json(401, "{\"code\":401,\"message\":\"unknown application\"}");
            return;
        }
        String uuid = JsonParser.parseString(exchange.body).getAsJsonObject().get("uuid").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("device_id", devices.computeIfAbsent(uuid, u -> "D" + nextId.getAndIncrement()));
        answer.addProperty("grade1_disabled", grade1Closed.contains(uuid));
        exchange.json(200, answer.toString());
    }

    private static void page(StandInServer.Exchange exchange, String body) throws IOException {
        exchange.respond(200, "text/html; charset=UTF-8", "<html><body>" + body + "</body></html>");
    }

    /**
     * @return the value of the request's cookie, or null
     */
    private static String cookie(StandInServer.Exchange exchange, String name) {
        String cookies = exchange.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * Password sign-in (as "user&lt;id&gt;") or sign-in by user id, for a registered application
     * (2-legged; the form's fields come as the body). The answer is JSON; a refused sign-in answers
     * an error object, without tokens.
     */
    private static void login(StandInServer.Exchange exchange) throws IOException {
        Map<String, String> form = exchange.form();
        String userId = form.get("user_id");
        if (exchange.path.endsWith("/login")) {
            String username = form.getOrDefault("username", "");
            userId = username.startsWith("user") ? username.substring(4) : null;
            if (userId != null && !String.valueOf(form.get("password")).equals(passwords.get(userId))) {
                userId = null;
            }
        }
        if (!signedByApplication(exchange) || userId == null || !users.containsKey(userId)) {
            exchange.json(200, "{\"code\":401,\"message\":\"sign-in refused\"}");
            return;
        }
        String[] token = issueAccessToken(userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("oauth_token", token[0]);
        answer.addProperty("oauth_token_secret", token[1]);
        answer.addProperty("user_id", userId);
        answer.addProperty("user_grade", users.get(userId).get("userGrade").getAsString());
        answer.addProperty("auth_bit", "0");
        exchange.json(200, answer.toString());
    }

    /**
     * Whether the signed-in user has still to agree to the terms of use: the agreement page, or
     * nothing.
     */
    private static void agreement(StandInServer.Exchange exchange) throws IOException {
        String userId = userOf(exchange);
        answerSigned(exchange, userId != null && mustAgree.contains(userId)
                ? "{\"agreement_url\":\"https://" + ID + "/agreement?user_id=" + userId + "\"}" : "{}");
    }

    /**
     * The migration page: the accounts the installation can move to, each a link to the
     * application's select-user URL.
     */
    private static void migrationDialog(StandInServer.Exchange exchange) throws IOException {
        String scheme = "greeapp" + contextOf(exchange).get("app_id").getAsString();
        StringBuilder links = new StringBuilder();
        for (String userId : users.keySet()) {
            links.append("<a href=\"").append(scheme).append("://select_user?user_id=").append(userId).append("\">")
                    .append(users.get(userId).get("nickname").getAsString()).append("</a>");
        }
        page(exchange, links.toString());
    }

    /**
     * The migration request to a chosen account: for a known account, the migration is kept under
     * a cookie of the platform's domain and the application is sent to start a sign-in of its
     * own; an unknown one gets a page saying so.
     */
    private static void startMigration(StandInServer.Exchange exchange) throws IOException {
        String userId = exchange.query.get("user_id");
        if (userId == null || !users.containsKey(userId)) {
            page(exchange, "<p>This account cannot be moved.</p>");
            return;
        }
        String migration = UUID.randomUUID().toString();
        migrations.put(migration, userId);
        exchange.setHeader("Set-Cookie", MIGRATION + "=" + migration + "; Domain=platform.example; Path=/");
        exchange.redirect(302, scheme(exchange) + "://start_authorization?target=self");
    }

    /**
     * Accepts a mail address with a whole date of birth, written in ASCII digits as "1990", "03",
     * "07"; anything else is a bad request.
     */
    private static void verifyBirthday(StandInServer.Exchange exchange) throws IOException {
        try {
            JsonObject request = JsonParser.parseString(exchange.body).getAsJsonObject();
            JsonObject birth = request.getAsJsonObject("birth");
            String mail = request.get("target_user_mail").getAsString();
            java.time.LocalDate.parse(birth.get("year").getAsString() + "-" + birth.get("month").getAsString()
                    + "-" + birth.get("day").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("target_user_mail", mail);
            answer.addProperty("verified", true);
            exchange.json(200, answer.toString());
        } catch (RuntimeException e) {
            exchange.json(400, "{\"code\":400,\"message\":\"target_user_mail and birth are required\"}");
        }
    }
}
