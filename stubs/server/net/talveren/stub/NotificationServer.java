package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's notification calls (os.platform.example): unread counts per category and push messages sent to other players.
 */
public final class NotificationServer {

    private static final String OS = "os.platform.example";

    /**
     * Each user's unread notifications: the category of each.
     */
    static final Map<String, List<Integer>> unread = new ConcurrentHashMap<String, List<Integer>>();

    /**
     * Each push message accepted, oldest first: the request's JSON with the sender's id added as "sender".
     */
    public static final List<JsonObject> outbox = new CopyOnWriteArrayList<JsonObject>();

    private NotificationServer() {
    }

    static void register() {
        StandInServer.route(OS, "/api/rest/badge/@me/@app", NotificationServer::badge);
        StandInServer.route(OS, "/api/rest/push/@me/@outbox", NotificationServer::push);
    }

    /**
     * Gives the user a number of unread notifications of one category.
     */
    public static void addUnread(String userId, int category, int number) {
        List<Integer> categories = unread.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<Integer>());
        for (int i = 0; i < number; i++) {
            categories.add(category);
        }
    }

    /**
     * {"entry":[{"category":0,"count":2},...]}: the signed-in user's unread notifications counted by category.
     */
    private static void badge(StandInServer.Exchange exchange) throws IOException {
        String user = PlatformServer.userOf(exchange);
        if (user == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (Integer category : unread.getOrDefault(user, List.of())) {
            counts.merge(category, 1, Integer::sum);
        }
        JsonArray entries = new JsonArray();
        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("category", count.getKey());
            entry.addProperty("count", count.getValue());
            entries.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("entry", entries);
        exchange.json(200, answer.toString());
    }

    /**
     * Keeps a message with a body and recipients who are all known users, sent by a signed-in user.
     */
    private static void push(StandInServer.Exchange exchange) throws IOException {
        String sender = PlatformServer.userOf(exchange);
        if (sender == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
            return;
        }
        JsonObject message;
        try {
            message = JsonParser.parseString(exchange.body).getAsJsonObject();
            if (message.get("body").getAsString().isEmpty() || message.getAsJsonArray("recipients").isEmpty()) {
                throw new IllegalStateException("empty");
            }
            for (JsonElement recipient : message.getAsJsonArray("recipients")) {
                if (!PlatformServer.users.containsKey(recipient.getAsString())) {
                    throw new IllegalStateException("unknown recipient");
                }
            }
        } catch (RuntimeException e) {
            exchange.json(400, "{\"code\":400,\"message\":\"body and known recipients are required\"}");
            return;
        }
        message.addProperty("sender", sender);
        outbox.add(message);
        exchange.json(200, "{\"entry\":{\"id\":\"" + outbox.size() + "\"}}");
    }
}
