package net.talveren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the servers the app calls (the platform's hosts under platform.example, the game
 * server and its asset host, the push host): one HTTPS server on 127.0.0.1:443 that stubs/hosts
 * points every host name at. Each route answers from the request and from what the server keeps
 * (users, tokens, ...); areas add their routes in their own classes, registered in start().
 * Its TLS key is target/stub-server.jks, made by build/android-resources.sh with every host name.
 */
public final class StandInServer {

    /**
     * Answers one request.
     */
    public interface Route {
        void handle(Exchange exchange) throws IOException;
    }

    /**
     * One request, read whole, and its answer.
     */
    public static final class Exchange {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, List<String>> headers;
        private final HttpExchange exchange;

        Exchange(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * @return the form-encoded body's fields
         */
        public Map<String, String> form() {
            return parseForm(body);
        }

        public void respond(int status, String contentType, byte[] content) throws IOException {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
            if (content.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            }
            exchange.close();
        }

        public void respond(int status, String contentType, String content) throws IOException {
            respond(status, contentType, content.getBytes(StandardCharsets.UTF_8));
        }

        public void json(int status, String json) throws IOException {
            respond(status, "application/json; charset=UTF-8", json);
        }

        public void redirect(int status, String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            respond(status, null, new byte[0]);
        }

        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }
    }

    private static final String HANDLER = "standin.handler";
    private static final String SERVER = "standin.server";
    private static final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private static final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private StandInServer() {
    }

    /**
     * Starts the server once per JVM, and makes this class loader's routes and state the ones that
     * answer: Robolectric may load the tests of one run in more than one class loader, and each
     * has its own copy of the stand-in's state.
     */
    public static void start() {
        synchronized (System.class) {
            if (routes.isEmpty()) {
                PlatformServer.register();
                GameServer.register();
                BillingServer.register();
                NotificationServer.register();
                DashboardServer.register();
                RewardServer.register();
                ApiServer.register();
            }
            HttpHandler handler = StandInServer::dispatch;
            System.getProperties().put(HANDLER, handler);
            if (System.getProperties().get(SERVER) != null) {
                return;
            }
            try {
                KeyStore keys = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    keys.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(keys, "changeit".toCharArray());
                // Conscrypt, as on the client side: the JDK's own TLS fails once Robolectric has
                // put Conscrypt first among the security providers.
                SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
                ssl.init(kmf.getKeyManagers(), null, null);
                // The address stubs/hosts gives the hosts: 127.0.0.1 unless a copy of the tree uses another.
                HttpsServer server = HttpsServer.create(new InetSocketAddress(
                        InetAddress.getByName("id.platform.example"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                server.createContext("/", exchange ->
                        ((HttpHandler) System.getProperties().get(HANDLER)).handle(exchange));
                server.start();
                System.getProperties().put(SERVER, server);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    /**
     * @param host a host name, or "*" for any host
     * @param path the path, or a prefix ending in "*"
     */
    public static void route(String host, String path, Route route) {
        routes.put(host + path, route);
    }

    /**
     * @return "METHOD host/path?query" of each request served so far, oldest first
     */
    public static List<String> requests() {
        return requests;
    }

    private static void dispatch(HttpExchange httpExchange) throws IOException {
        try {
            Exchange exchange = new Exchange(httpExchange);
            String query = httpExchange.getRequestURI().getRawQuery();
            requests.add(exchange.method + " " + exchange.host + exchange.path + (query == null ? "" : "?" + query));
            Route route = find(exchange.host, exchange.path);
            if (route == null) {
                exchange.respond(404, "text/plain", "no route for " + exchange.host + exchange.path);
            } else {
                route.handle(exchange);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            httpExchange.sendResponseHeaders(500, -1);
            httpExchange.close();
        }
    }

    private static Route find(String host, String path) {
        for (String key : new String[] {host + path, "*" + path}) {
            if (routes.containsKey(key)) {
                return routes.get(key);
            }
        }
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("*")) {
                String prefix = key.substring(0, key.length() - 1);
                String target = prefix.startsWith("*") ? "*" + path : host + path;
                if (target.startsWith(prefix) && prefix.length() > bestLength) {
                    best = entry.getValue();
                    bestLength = prefix.length();
                }
            }
        }
        return best;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * @return the fields of "a=1&amp;b=2", decoded
     */
    public static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
