package net.talveren.stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reward promotion server (reward*.platform.example): promotion pages and action reports.
 * Paths: /3.0.&lt;site id&gt;i the promotion list, r and c one campaign's page (c: opened in the
 * browser), a an action report, and /inquiry the inquiry page the promotion list links to.
 * The query of each /3.0.* request is signed with the site's key: "digest" is the SHA-1 (hex) of
 * the other parameters, URL-encoded and joined in key order as "k=v&amp;...", followed by the key.
 */
public final class RewardServer {

    private static final String[] HOSTS = {
        "reward.platform.example", "reward-sb.platform.example", "reward-dev.platform-dev.example"};

    /**
     * The key of each site the server knows, by site id: the app's site as its manifest gives it.
     */
    static final Map<String, String> siteKeys = Map.of("301", "standinRewardKey301");

    /**
     * The name of each campaign, by campaign id.
     */
    static final Map<String, String> campaigns = Map.of("5", "はじめてのクエスト", "6", "フレンド招待");

    /**
     * Each action report accepted: site id, campaign id, user hash.
     */
    private static final List<String[]> reports = new CopyOnWriteArrayList<String[]>();

    private RewardServer() {
    }

    static void register() {
        for (String host : HOSTS) {
            StandInServer.route(host, "/3.0.*", RewardServer::signed);
            StandInServer.route(host, "/inquiry", RewardServer::inquiry);
        }
    }

    /**
     * @return the action reports accepted so far: site id, campaign id, user hash each
     */
    public static List<String[]> reports() {
        return reports;
    }

    private static void signed(StandInServer.Exchange exchange) throws IOException {
        String name = exchange.path.substring("/3.0.".length());
        String siteId = name.substring(0, name.length() - 1);
        char page = name.charAt(name.length() - 1);
        String key = siteKeys.get(siteId);
        if (key == null) {
            exchange.respond(404, "text/plain", "unknown site " + siteId);
            return;
        }
        Map<String, String> params = new TreeMap<String, String>(exchange.query);
        String digest = params.remove("digest");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        if (!sha1(signed + key).equals(digest)) {
            exchange.respond(403, "text/plain", "bad digest");
            return;
        }
        String campaign = params.get("campaign_id");
        if (page == 'i') {
            StringBuilder html = new StringBuilder("<html><body><h1>キャンペーン</h1><ul>");
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(campaigns).entrySet()) {
                html.append("<li>").append(entry.getValue()).append("</li>");
            }
            String base = "https://" + exchange.host + "/";
            html.append("</ul><a href=\"").append(base).append("inquiry?site_id=").append(siteId)
                    .append("&amp;user=").append(params.get("user")).append("\">お問い合わせ</a></body></html>");
            exchange.respond(200, "text/html; charset=UTF-8", html.toString());
        } else if ((page == 'r' || page == 'c' || page == 'a') && campaigns.containsKey(campaign)) {
            if (page == 'a') {
                reports.add(new String[] {siteId, campaign, params.get("user")});
                JsonObject result = new JsonObject();
                result.addProperty("result", "ok");
                exchange.json(200, result.toString());
            } else {
                exchange.respond(200, "text/html; charset=UTF-8",
                        "<html><body><h1>" + campaigns.get(campaign) + "</h1></body></html>");
            }
        } else {
            exchange.respond(404, "text/plain", "no page " + page + " for campaign " + campaign);
        }
    }

    private static void inquiry(StandInServer.Exchange exchange) throws IOException {
        if (!siteKeys.containsKey(exchange.query.get("site_id"))) {
            exchange.respond(404, "text/plain", "unknown site");
            return;
        }
        exchange.respond(200, "text/html; charset=UTF-8",
                "<html><body><h1>お問い合わせ</h1><form method=\"post\"><textarea name=\"body\"></textarea></form></body></html>");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
