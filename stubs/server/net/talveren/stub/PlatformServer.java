package net.talveren.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Stand-in for the platform's own servers (the id, os and sdk hosts under platform.example):
 * sign-in, the REST API and the SDK's calls. It keeps what it hands out in memory.
 */
public final class PlatformServer {

    private static final String ID = "id.platform.example";

    private PlatformServer() {
    }

    static void register() {
        StandInServer.route(ID, "/logout", exchange ->
                exchange.respond(200, "text/plain; charset=UTF-8", "logged out"));
        StandInServer.route(ID, "/api/birth_verify", PlatformServer::verifyBirthday);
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
