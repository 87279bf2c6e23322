package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's own servers (the id, os and sdk hosts under platform.example):
 * sign-in, the REST API and the SDK's calls. It keeps what it hands out in memory.
 */
public final class PlatformServer {

    private static final String ID = "id.platform.example";

    /**
     * The platform's users by id, as the REST API gives them ("id", "nickname", "userGrade", ...).
     */
    static final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();

    /**
     * Each access token handed out, with its user id and secret.
     */
    static final Map<String, String[]> accessTokens = new ConcurrentHashMap<String, String[]>();

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private PlatformServer() {
    }

    static void register() {
        StandInServer.route(ID, "/logout", exchange ->
                exchange.respond(200, "text/plain; charset=UTF-8", "logged out"));
        StandInServer.route(ID, "/api/birth_verify", PlatformServer::verifyBirthday);
        StandInServer.route(ID, "/api/session", PlatformServer::newSession);
        StandInServer.route("os.platform.example", "/api/rest/people/@me/@self", PlatformServer::me);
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
     * @return the id of the user whose access token signed the request, or null
     */
    public static String userOf(StandInServer.Exchange exchange) {
        String authorization = exchange.header("Authorization");
        if (authorization == null) {
            return null;
        }
        Matcher matcher = TOKEN.matcher(authorization);
        if (!matcher.find()) {
            return null;
        }
        String[] token = accessTokens.get(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8));
        return token == null ? null : token[0];
    }

    /**
     * A new web session of the user whose token signed the request, as a cookie.
     */
    private static void newSession(StandInServer.Exchange exchange) throws IOException {
        if (userOf(exchange) == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        exchange.setHeader("Set-Cookie", "gssid=" + UUID.randomUUID() + "; Path=/; Domain=.platform.example");
        exchange.json(200, "{}");
    }

    /**
     * The user whose token signed the request, as the REST API lists people.
     */
    private static void me(StandInServer.Exchange exchange) throws IOException {
        String id = userOf(exchange);
        if (id == null || !users.containsKey(id)) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        JsonArray entry = new JsonArray();
        entry.add(users.get(id));
        JsonObject answer = new JsonObject();
        answer.add("entry", entry);
        answer.addProperty("totalResults", 1);
        exchange.json(200, answer.toString());
    }

    /**
     * Accepts a mail address with a whole date of birth; anything less is a bad request.
     */
    private static void verifyBirthday(StandInServer.Exchange exchange) throws IOException {
        try {
            JsonObject request = JsonParser.parseString(exchange.body).getAsJsonObject();
            JsonObject birth = request.getAsJsonObject("birth");
            String mail = request.get("target_user_mail").getAsString();
            java.time.LocalDate.of(birth.get("year").getAsInt(), birth.get("month").getAsInt(),
                    birth.get("day").getAsInt());
            JsonObject answer = new JsonObject();
            answer.addProperty("target_user_mail", mail);
            answer.addProperty("verified", true);
            exchange.json(200, answer.toString());
        } catch (RuntimeException e) {
            exchange.json(400, "{\"code\":400,\"message\":\"target_user_mail and birth are required\"}");
        }
    }
}
