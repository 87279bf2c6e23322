package net.talveren.asdk.api.ui;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a closing platform screen hands back to the screen that opened it, in the result extra
 * "CloseMessage": the parameters of the page's close command, as JSON text.
 */
public class CloseMessage implements Serializable {
    /**
     * Travels as a Serializable intent extra, so it must still read back the same when the fields
     * change.
     */
    private static final long serialVersionUID = 1L;

    private String json;

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * @return the JSON text given to setJson
     */
    public String getMessage() {
        return json;
    }

    /**
     * @return the "url" value of the message, where the opening screen is to go next; null when
     *         the message has none or is no JSON object
     */
    public static String getUrl(String message) {
        // Null input gives null without parsing.
        if (message == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(message);
            return json.has("url") ? json.getString("url") : null;
        } catch (JSONException e) {
            // Text that is not a JSON object ends here and gives null.
            return null;
        }
    }
}
