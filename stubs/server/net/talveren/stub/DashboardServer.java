package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the platform's photo, mood and like API (connect.platform.example) and the photo
 * images it links to. The users' albums and moods come from the data file
 * standin/dash/entries.json; who likes what is kept here, starting from the file's "liked_by".
 * Every call must be signed with a user's access token; the answers are computed for that user
 * ("is_like_user").
 */
final class DashboardServer {

    private static final String CONNECT = "connect.platform.example";

    /**
     * Album photos by "user/album", in album order.
     */
    private static final Map<String, JsonArray> albums = new ConcurrentHashMap<String, JsonArray>();

    /**
     * Moods by "user/mood".
     */
    private static final Map<String, JsonObject> moods = new ConcurrentHashMap<String, JsonObject>();

    /**
     * The users who like an entry, by "photo/user/entry" or "mood/user/entry".
     */
    static final Map<String, Set<String>> likes = new ConcurrentHashMap<String, Set<String>>();

    private DashboardServer() {
    }

    static void register() {
        load();
        StandInServer.route(CONNECT, "/api/rest/photo/entries/*", DashboardServer::photos);
        StandInServer.route(CONNECT, "/api/rest/mood/entries/*", DashboardServer::mood);
        StandInServer.route(CONNECT, "/api/rest/like/*", DashboardServer::like);
        StandInServer.route(CONNECT, "/img/*", DashboardServer::image);
    }

    private static void load() {
        InputStream in = DashboardServer.class.getResourceAsStream("/standin/dash/entries.json");
        JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("albums")) {
            JsonObject album = element.getAsJsonObject();
            String user = album.get("user").getAsString();
            JsonArray photos = album.getAsJsonArray("photos");
            albums.put(user + "/" + album.get("album").getAsString(), photos);
            for (JsonElement photo : photos) {
                keepLikes("photo/" + user + "/" + photo.getAsJsonObject().get("id").getAsString(),
                        photo.getAsJsonObject());
            }
        }
        for (JsonElement element : data.getAsJsonArray("moods")) {
            JsonObject mood = element.getAsJsonObject();
            String key = mood.get("user").getAsString() + "/" + mood.get("id").getAsString();
            moods.put(key, mood);
            keepLikes("mood/" + key, mood);
        }
    }

    private static void keepLikes(String key, JsonObject entry) {
        Set<String> likers = ConcurrentHashMap.newKeySet();
        for (JsonElement user : entry.getAsJsonArray("liked_by")) {
            likers.add(user.getAsString());
        }
        likes.put(key, likers);
    }

    /**
     * GET /api/rest/photo/entries/{user}?album_id=&offset=&limit=: a page of the album.
     */
    private static void photos(StandInServer.Exchange exchange) throws IOException {
        String viewer = PlatformServer.userOf(exchange);
        if (viewer == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"access token required\"}");
            return;
        }
        String user = exchange.path.substring("/api/rest/photo/entries/".length());
        JsonArray photos = albums.get(user + "/" + exchange.query.get("album_id"));
        if (photos == null) {
            exchange.json(404, "{\"code\":404,\"message\":\"no such album\"}");
            return;
        }
        int offset = Integer.parseInt(exchange.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(exchange.query.getOrDefault("limit", "20"));
        JsonArray entries = new JsonArray();
        for (int i = offset; i < photos.size() && i < offset + limit; i++) {
            JsonObject photo = photos.get(i).getAsJsonObject();
            String id = photo.get("id").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("title", photo.get("title").getAsString());
            entry.addProperty("text", photo.get("text").getAsString());
            addCounts(entry, photo, "photo/" + user + "/" + id, viewer);
            JsonObject url = new JsonObject();
            url.addProperty("640", imageUrl(user, id, 0));
            entry.add("photo_url", url);
            entries.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("entry", entries);
        exchange.json(200, answer.toString());
    }

    /**
     * GET /api/rest/mood/entries/{user}/{mood}: the mood and its images.
     */
    private static void mood(StandInServer.Exchange exchange) throws IOException {
        String viewer = PlatformServer.userOf(exchange);
        if (viewer == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"access token required\"}");
            return;
        }
        String key = exchange.path.substring("/api/rest/mood/entries/".length());
        JsonObject mood = moods.get(key);
        if (mood == null) {
            exchange.json(404, "{\"code\":404,\"message\":\"no such mood\"}");
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", mood.get("id").getAsString());
        entry.addProperty("text", mood.get("text").getAsString());
        addCounts(entry, mood, "mood/" + key, viewer);
        JsonArray images = new JsonArray();
        for (int i = 0; i < mood.get("images").getAsInt(); i++) {
            JsonObject url = new JsonObject();
            url.addProperty("640", imageUrl(mood.get("user").getAsString(), mood.get("id").getAsString(), i));
            images.add(url);
        }
        entry.add("attach_image_list", images);
        JsonObject answer = new JsonObject();
        answer.add("entry", entry);
        exchange.json(200, answer.toString());
    }

    private static void addCounts(JsonObject entry, JsonObject data, String likeKey, String viewer) {
        Set<String> likers = likes.get(likeKey);
        entry.addProperty("like_num", likers.size());
        entry.addProperty("comment_num", data.get("comment_num").getAsInt());
        entry.addProperty("is_like_user", likers.contains(viewer) ? 1 : 0);
    }

    /**
     * POST (like) or DELETE (unlike) /api/rest/like/{user}/{entry}/{photo|mood}, as the user who
     * signed the call. Liking twice is a conflict; unliking what is not liked is not found.
     */
    private static void like(StandInServer.Exchange exchange) throws IOException {
        String viewer = PlatformServer.userOf(exchange);
        if (viewer == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"access token required\"}");
            return;
        }
        String[] parts = exchange.path.substring("/api/rest/like/".length()).split("/");
        Set<String> likers = parts.length == 3 ? likes.get(parts[2] + "/" + parts[0] + "/" + parts[1]) : null;
        if (likers == null) {
            exchange.json(404, "{\"code\":404,\"message\":\"no such entry\"}");
        } else if ("POST".equals(exchange.method)) {
            if (likers.add(viewer)) {
                exchange.json(200, "{}");
            } else {
                exchange.json(409, "{\"code\":409,\"message\":\"already liked\"}");
            }
        } else if ("DELETE".equals(exchange.method)) {
            if (likers.remove(viewer)) {
                exchange.json(200, "{}");
            } else {
                exchange.json(404, "{\"code\":404,\"message\":\"not liked\"}");
            }
        } else {
            exchange.json(405, "{\"code\":405,\"message\":\"method not allowed\"}");
        }
    }

    private static String imageUrl(String user, String entry, int index) {
        return "https://" + CONNECT + "/img/" + user + "/" + entry + "/" + index + ".png";
    }

    /**
     * GET /img/{user}/{entry}/{n}.png: a plain picture of the entry, in a colour of its own.
     */
    private static void image(StandInServer.Exchange exchange) throws IOException {
        String[] parts = exchange.path.substring("/img/".length()).split("/");
        if (parts.length != 3 || (!likes.containsKey("photo/" + parts[0] + "/" + parts[1])
                && !likes.containsKey("mood/" + parts[0] + "/" + parts[1]))) {
            exchange.respond(404, "text/plain", "no such image");
            return;
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(exchange.path.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.respond(200, "image/png", out.toByteArray());
    }
}
