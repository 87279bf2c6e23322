package net.talveren.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Stand-in for the game's own servers (game-server.example, assets.example, push.example, appsrv.example, pf.talveren.net): the URL white list, the asset list and files, the device token calls and the game pages.
 * Its data are the files under src/test/resources/standin/game/: white_list.json, and the asset
 * files under assets/, each listed under its path there.
 */
public final class GameServer {

    private static final String DATA = "/standin/game/";
    private static final String LIST = "/agk/web/app_assets/android_app_assets_list.xml";
    private static final String FILES = "/agk/web/";

    /**
     * The version the asset list gives.
     */
    public static volatile int assetVersion;

    /**
     * The date the asset list gives every file.
     */
    public static volatile String assetDate;

    /**
     * The asset files by the key the list gives them (their path under https://assets.example/agk/web/).
     */
    public static final Map<String, byte[]> assets = new ConcurrentHashMap<String, byte[]>();

    /**
     * Keys of asset files whose download fails: the connection to the file is lost.
     */
    public static final Set<String> unreachable = ConcurrentHashMap.newKeySet();

    /**
     * The device token calls: "from_gcm open_id=...&type=..." and "registid regist_id=...&open_id=...".
     */
    public static final List<String> deviceTokenCalls = new CopyOnWriteArrayList<String>();

    private static volatile String whiteList;

    private GameServer() {
    }

    static void register() {
        reset();
        StandInServer.route("game-server.example", "/agk/web/app_assets/white_list.json", exchange ->
                exchange.json(200, whiteList));
        StandInServer.route("game-server.example", LIST, GameServer::assetList);
        StandInServer.route("assets.example", LIST, GameServer::assetList);
        StandInServer.route("assets.example", FILES + "*", GameServer::assetFile);
        StandInServer.route("game-server.example", "/agk/web/devicetoken/from_gcm.php", exchange -> {
            deviceTokenCalls.add("from_gcm open_id=" + exchange.query.get("open_id") + "&type=" + exchange.query.get("type"));
            exchange.respond(200, "text/plain", "OK");
        });
        StandInServer.route("push.example", "/web/devicetoken/registid.php", exchange -> {
            Map<String, String> form = exchange.form();
            deviceTokenCalls.add("registid regist_id=" + form.get("regist_id") + "&open_id=" + form.get("open_id"));
            exchange.respond(200, "text/plain", "OK");
        });
    }

    /**
     * Back to the data folder's state: version 1, every file reachable, no device token calls.
     */
    public static void reset() {
        assetVersion = 1;
        assetDate = "2013-04-01T10:20:30Z";
        unreachable.clear();
        deviceTokenCalls.clear();
        assets.clear();
        try {
            whiteList = new String(read(DATA + "white_list.json"), StandardCharsets.UTF_8);
            Path root = Paths.get(GameServer.class.getResource(DATA + "assets").toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    try {
                        assets.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException("game data not found", e);
        }
    }

    /**
     * The list: the version, then each file's key, date and size.
     */
    private static void assetList(StandInServer.Exchange exchange) throws IOException {
        if (unreachable.contains(exchange.path.substring(FILES.length()))) {
            exchange.redirect(302, "https://" + exchange.host + ":1" + exchange.path);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<assets>\n");
        xml.append("<version>").append(assetVersion).append("</version>\n");
        for (Map.Entry<String, byte[]> file : new TreeMap<String, byte[]>(assets).entrySet()) {
            xml.append("<file><key>").append(file.getKey()).append("</key><date>").append(assetDate)
                    .append("</date><size>").append(file.getValue().length).append("</size></file>\n");
        }
        exchange.respond(200, "application/xml; charset=UTF-8", xml.append("</assets>\n").toString());
    }

    private static void assetFile(StandInServer.Exchange exchange) throws IOException {
        String key = exchange.path.substring(FILES.length());
        byte[] file = assets.get(key);
        if (unreachable.contains(key)) {
            // Sends the client on to a port where nothing listens.
            exchange.redirect(302, "https://" + exchange.host + ":1" + exchange.path);
        } else if (file == null) {
            exchange.respond(404, "text/plain", "no asset " + key);
        } else {
            exchange.respond(200, "application/octet-stream", file);
        }
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }
}
