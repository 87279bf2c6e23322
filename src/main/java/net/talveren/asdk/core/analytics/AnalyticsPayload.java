package net.talveren.asdk.core.analytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * An analytics upload's body: JSON text, read as a stream by the request that sends it.
 */
public class AnalyticsPayload extends ByteArrayInputStream {

    private final String json;

    public AnalyticsPayload(String json) {
        // The stream holds the UTF-8 bytes, so its length counts bytes: "é" is one char but two
        // bytes.
        super(json.getBytes(StandardCharsets.UTF_8));
        this.json = json;
    }

    @Override
    public String toString() {
        // Gives the JSON text back, not the stream's description.
        return json;
    }
}
