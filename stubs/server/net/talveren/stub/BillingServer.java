package net.talveren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's payment and help servers (payment.platform.example, help.platform.example): coin products, receipts committed, the wallet's page resources and the contact form.
 * It also releases the transaction lock of the REST API (os.platform.example), which the payment
 * server holds on a user while a purchase is open.
 */
public final class BillingServer {

    private static final String PAYMENT = "payment.platform.example";
    private static final String HELP = "help.platform.example";
    private static final String OS = "os.platform.example";
    private static final String STATIC = "/static/billing/";

    /** Commit statuses: committed, committed before, receipt unreadable, refused. */
    private static final int SUCCESS = 0;
    private static final int DUPLICATE = -1;
    private static final int JSON_ERROR = -2;
    private static final int FAILURE = -3;

    /**
     * The products on sale by id ("productId", "displayName", "totalPrice"), first those of
     * standin/billing/products.json.
     */
    static final Map<String, JsonObject> products = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());

    /**
     * Each order committed, by order id: the purchaseState of its receipt when last committed
     * (0 purchased, 4 pending).
     */
    static final Map<String, Integer> orders = new ConcurrentHashMap<String, Integer>();

    private BillingServer() {
    }

    static void register() {
        for (JsonElement product : JsonParser.parseString(resource("products.json")).getAsJsonArray()) {
            JsonObject p = product.getAsJsonObject();
            products.put(p.get("productId").getAsString(), p);
        }
        StandInServer.route(PAYMENT, "/", BillingServer::payment);
        StandInServer.route(PAYMENT, STATIC + "*", exchange -> {
            String file = resource(exchange.path.substring(STATIC.length()));
            if (file == null) {
                exchange.respond(404, "text/plain", "no file " + exchange.path);
            } else {
                exchange.respond(200, "text/html; charset=UTF-8", file);
            }
        });
        StandInServer.route(HELP, "/", BillingServer::contactForm);
        StandInServer.route(OS, "/api/rest/transactionlock/@me/@self/@app/", BillingServer::releaseLock);
    }

    /**
     * Puts a product on sale.
     */
    public static void addProduct(String productId, String displayName, double totalPrice) {
        JsonObject product = new JsonObject();
        product.addProperty("productId", productId);
        product.addProperty("displayName", displayName);
        product.addProperty("totalPrice", totalPrice);
        products.put(productId, product);
    }

    /**
     * The payment server answers by its query's mode and act.
     */
    private static void payment(StandInServer.Exchange exchange) throws IOException {
        String mode = exchange.query.get("mode");
        String act = exchange.query.get("act");
        if ("once".equals(mode) && "google_iab_local_product_list".equals(act)) {
            JsonObject answer = new JsonObject();
            JsonArray list = new JsonArray();
            synchronized (products) {
                products.values().forEach(list::add);
            }
            answer.add("products", list);
            exchange.json(200, answer.toString());
        } else if ("once".equals(mode) && ("google_pbl_commit".equals(act) || "google_iab_local_commit".equals(act))
                && "POST".equals(exchange.method)) {
            commit(exchange);
        } else if ("static".equals(mode) && "page".equals(act)
                && "resources_purchase_list".equals(exchange.query.get("page"))) {
            JsonObject files = new JsonObject();
            files.addProperty("history.html", "https://" + exchange.host + STATIC + "history.html");
            JsonObject answer = new JsonObject();
            answer.add("purchase", files);
            exchange.json(200, answer.toString());
        } else if ("top".equals(mode) && "coin_once_local".equals(exchange.query.get("course"))) {
            coinShop(exchange);
        } else {
            exchange.respond(404, "text/plain", "unknown payment request");
        }
    }

    /**
     * Checks a receipt sent as {"json": receipt JSON, "signature": Base64 SHA-256 of it} and
     * grants a purchased order once. Status 0: granted now, or a pending order recorded; -1: granted
     * before; -2: the receipt cannot be read; -3: refused (the signature does not match, or the
     * product is not on sale). "results" lists the order's product when it is granted.
     */
    private static void commit(StandInServer.Exchange exchange) throws IOException {
        int status;
        JsonArray results = new JsonArray();
        String json;
        String signature;
        String orderId;
        String productId;
        int purchaseState;
        try {
            JsonObject body = JsonParser.parseString(exchange.body).getAsJsonObject();
            json = body.get("json").getAsString();
            signature = body.get("signature").getAsString();
            JsonObject receipt = JsonParser.parseString(json).getAsJsonObject();
            orderId = receipt.get("orderId").getAsString();
            productId = receipt.get("productId").getAsString();
            purchaseState = receipt.get("purchaseState").getAsInt();
        } catch (RuntimeException e) {
            exchange.json(200, "{\"status\":" + JSON_ERROR + ",\"results\":[]}");
            return;
        }
        JsonObject product = products.get(productId);
        if (!signature.equals(sign(json)) || product == null) {
            status = FAILURE;
        } else {
            synchronized (orders) {
                Integer before = orders.get(orderId);
                status = before != null && before == 0 ? DUPLICATE : SUCCESS;
                if (status == SUCCESS) {
                    orders.put(orderId, purchaseState);
                }
            }
            if (purchaseState == 0) {
                JsonObject result = new JsonObject();
                result.addProperty("orderId", orderId);
                result.addProperty("productId", productId);
                result.add("displayName", product.get("displayName"));
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("results", results);
        exchange.json(200, answer.toString());
    }

    private static String sign(String json) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The coin shop: a link to buy each product on sale, in the app's scheme, and one to the
     * purchase history.
     */
    private static void coinShop(StandInServer.Exchange exchange) throws IOException {
        String scheme = "greeapp" + exchange.query.get("src_app_id") + "://";
        StringBuilder html = new StringBuilder("<html><body><ul>");
        synchronized (products) {
            for (JsonObject product : products.values()) {
                html.append("<li><a href=\"").append(scheme).append("purchase?product_id=")
                        .append(product.get("productId").getAsString()).append("\">")
                        .append(product.get("displayName").getAsString()).append("</a></li>");
            }
        }
        html.append("</ul><a href=\"").append(scheme).append("history\">history</a></body></html>");
        exchange.respond(200, "text/html; charset=UTF-8", html.toString());
    }

    /**
     * The contact form (action=form); posted with an order's receipt data (rnt_type,
     * payment_receiptdata {"orderId", "json", "signature"}), it asks about that order.
     */
    private static void contactForm(StandInServer.Exchange exchange) throws IOException {
        if (!"form".equals(exchange.query.get("action"))) {
            exchange.respond(404, "text/plain", "unknown help request");
            return;
        }
        String about = "";
        String receiptData = exchange.form().get("payment_receiptdata");
        if ("POST".equals(exchange.method) && receiptData != null) {
            about = JsonParser.parseString(receiptData).getAsJsonObject().get("orderId").getAsString();
        }
        exchange.respond(200, "text/html; charset=UTF-8", "<html><body><form method=\"post\"><p>" + about
                + "</p><textarea name=\"body\"></textarea><input type=\"submit\"></form></body></html>");
    }

    /**
     * DELETE of the signed-in user's transaction lock.
     */
    private static void releaseLock(StandInServer.Exchange exchange) throws IOException {
        String user = PlatformServer.userOf(exchange);
        if (user == null) {
            exchange.json(401, "{\"code\":401,\"message\":\"not signed in\"}");
        } else if (!"DELETE".equals(exchange.method) || !"android".equals(exchange.query.get("platform"))) {
            exchange.json(400, "{\"code\":400,\"message\":\"DELETE with platform=android\"}");
        } else {
            exchange.json(200, "{\"entry\":{\"user_id\":\"" + user + "\",\"locked\":false}}");
        }
    }

    /**
     * @return the text of standin/billing/name on the test class path, or null
     */
    private static String resource(String name) {
        try (InputStream in = BillingServer.class.getClassLoader().getResourceAsStream("standin/billing/" + name)) {
            if (in == null) {
                return null;
            }
            return new String(StandInServer.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
