package net.talveren.vendor.json.core.parser;

import com.google.gson.Gson;

/**
 * Stand-in for the platform maker's JSON-to-object library, which is not published: it hands
 * the work to Gson, filling each field from the JSON member of the same name.
 */
public class JsonParser {

    private final Gson gson = new Gson();

    /**
     * @throws com.google.gson.JsonParseException when the text is not JSON of that shape
     */
    public <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
