package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the platform's REST API calls (os.platform.example, sdk.platform.example) that no
 * screen makes: application lists, device users, external friends, analytics, the install
 * referrer, and the images the API hands out.
 */
public final class ApiServer {

    private static final String OS = "os.platform.example";
    private static final String SDK = "sdk.platform.example";

    /**
     * The applications each user has, by user id.
     */
    static final Map<String, List<JsonObject>> apps = new ConcurrentHashMap<String, List<JsonObject>>();

    /**
     * The users who signed in on each device, by the device's uuid.
     */
    static final Map<String, List<String>> deviceUsers = new ConcurrentHashMap<String, List<String>>();

    /**
     * Each user's friends by service type ("greefriends", "facebook", "addressbook").
     */
    static final Map<String, Map<String, List<JsonObject>>> friends = new ConcurrentHashMap<String, Map<String, List<JsonObject>>>();

    /**
     * The Facebook token each user uploaded last; their Facebook friends are known from then on.
     */
    static final Map<String, String> facebookTokens = new ConcurrentHashMap<String, String>();

    /**
     * The analytics events received, and the install referrers reported.
     */
    public static final List<JsonObject> analyticsEvents = new CopyOnWriteArrayList<JsonObject>();
    public static final List<String> referrers = new CopyOnWriteArrayList<String>();

    private ApiServer() {
    }

    static void register() {
        StandInServer.route(OS, "/api/rest/people/@device/@self", ApiServer::deviceUsers);
        StandInServer.route(OS, "/api/rest/user/me/friends/extended", ApiServer::externalFriends);
        StandInServer.route(OS, "/api/rest/user/me/friends/facebook/:update", ApiServer::updateFacebook);
        StandInServer.route(OS, "/api/rest/analytics", ApiServer::analytics);
        StandInServer.route(OS, "/img/*", ApiServer::image);
        StandInServer.route(SDK, "/sdkreferrer", exchange -> {
            referrers.add(exchange.query.get("referrer"));
            exchange.respond(200, "text/plain", "ok");
        });
        // Application lists: /api/rest/<user id>[,<user id>...]/myapp
        StandInServer.route(OS, "/api/rest/*", ApiServer::applications);
    }

    public static void installApp(String userId, String appId, String title) {
        JsonObject app = new JsonObject();
        app.addProperty("appId", appId);
        app.addProperty("title", title);
        JsonObject links = new JsonObject();
        links.addProperty("url", "https://apps.platform.example/" + appId);
        app.add("links", links);
        apps.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<JsonObject>()).add(app);
    }

    public static void addDeviceUser(String uuid, String userId) {
        deviceUsers.computeIfAbsent(uuid, id -> new CopyOnWriteArrayList<String>()).add(userId);
    }

    public static void addFriend(String userId, String serviceType, String friendId, String nickname) {
        JsonObject friend = new JsonObject();
        friend.addProperty("userId", friendId);
        friend.addProperty("nickname", nickname);
        friends.computeIfAbsent(userId, id -> new ConcurrentHashMap<String, List<JsonObject>>())
                .computeIfAbsent(serviceType, type -> new CopyOnWriteArrayList<JsonObject>()).add(friend);
    }

    private static void applications(StandInServer.Exchange exchange) throws IOException {
        String[] parts = exchange.path.split("/");
        if (parts.length != 5 || !parts[4].equals("myapp") || !exchange.method.equals("GET")) {
            exchange.respond(404, "text/plain", "no route for " + exchange.path);
            return;
        }
        String me = PlatformServer.userOf(exchange);
        if (me == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"the list needs a signed request\"}");
            return;
        }
        int offset = Integer.parseInt(exchange.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(exchange.query.getOrDefault("limit", "20"));
        JsonObject entry = new JsonObject();
        boolean hasMore = false;
        for (String id : parts[3].split(",")) {
            String userId = id.equals("@me") ? me : id;
            List<JsonObject> list = apps.getOrDefault(userId, new ArrayList<JsonObject>());
            entry.add(id, page(list, offset, limit));
            hasMore |= offset + limit < list.size();
        }
        JsonObject answer = new JsonObject();
        answer.add("entry", entry);
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        answer.addProperty("has_more", hasMore ? 1 : 0);
        exchange.json(200, answer.toString());
    }

    private static JsonArray page(List<JsonObject> list, int offset, int limit) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /**
     * The users of the device named by the request's context token (Base64 of JSON with "uuid").
     */
    private static void deviceUsers(StandInServer.Exchange exchange) throws IOException {
        String context = exchange.query.get("context");
        String uuid = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(context),
                StandardCharsets.UTF_8)).getAsJsonObject().get("uuid").getAsString();
        JsonArray entry = new JsonArray();
        for (String id : deviceUsers.getOrDefault(uuid, new ArrayList<String>())) {
            JsonObject user = PlatformServer.users.get(id);
            JsonObject deviceUser = new JsonObject();
            deviceUser.addProperty("id", id);
            deviceUser.addProperty("nickname", user.get("nickname").getAsString());
            deviceUser.addProperty("userGrade", user.get("userGrade").getAsString());
            entry.add(deviceUser);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("totalResults", entry.size());
        answer.add("entry", entry);
        exchange.json(200, answer.toString());
    }

    /**
     * JSON-RPC ExternalSocialgraph.getExternalFriendsInGree: the signed-in user's friends of one
     * service type, a page at a time; Facebook friends only once a token was uploaded.
     */
    private static void externalFriends(StandInServer.Exchange exchange) throws IOException {
        String userId = PlatformServer.userOf(exchange);
        if (userId == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        JsonObject params = JsonParser.parseString(exchange.body).getAsJsonObject().getAsJsonObject("params");
        String type = params.get("service_type").getAsString();
        int offset = params.get("offset").getAsInt();
        int limit = params.get("limit").getAsInt();
        if (offset < 0 || limit < 1) {
            // A JSON-RPC error: status 200, and an error object in place of the entry.
            exchange.json(200, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32602,\"message\":\"invalid params\"},\"id\":1}");
            return;
        }
        List<JsonObject> list = friends.getOrDefault(userId, new ConcurrentHashMap<String, List<JsonObject>>())
                .getOrDefault(type, new ArrayList<JsonObject>());
        if (type.equals("facebook") && !facebookTokens.containsKey(userId)) {
            list = new ArrayList<JsonObject>();
        }
        JsonObject entry = new JsonObject();
        entry.add(type.equals("greefriends") ? "gree_friends" : type + "_friends", page(list, offset, limit));
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("entry", entry);
        answer.addProperty("has_more", offset + limit < list.size());
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        exchange.json(200, answer.toString());
    }

    private static void updateFacebook(StandInServer.Exchange exchange) throws IOException {
        String userId = PlatformServer.userOf(exchange);
        JsonObject request = JsonParser.parseString(exchange.body).getAsJsonObject();
        if (userId == null || !request.has("token")) {
            exchange.json(400, "{\"code\":400,\"message\":\"token is required\"}");
            return;
        }
        facebookTokens.put(userId, request.get("token").getAsString());
        exchange.json(200, "{}");
    }

    private static void analytics(StandInServer.Exchange exchange) throws IOException {
        JsonArray events = JsonParser.parseString(exchange.body).getAsJsonObject().getAsJsonArray("events");
        for (int i = 0; i < events.size(); i++) {
            analyticsEvents.add(events.get(i).getAsJsonObject());
        }
        exchange.json(200, "{\"received\":" + events.size() + "}");
    }

    /**
     * /img/&lt;width&gt;x&lt;height&gt;.png: a PNG of that size.
     */
    private static void image(StandInServer.Exchange exchange) throws IOException {
        String[] size = exchange.path.substring("/img/".length()).replace(".png", "").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.respond(200, "image/png", png.toByteArray());
    }
}
