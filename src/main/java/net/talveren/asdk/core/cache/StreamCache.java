package net.talveren.asdk.core.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Logger;

/**
 * Memory cache of downloaded data by URL. The data is kept as bytes, so each get returns a new
 * stream that reads it from the start.
 */
public class StreamCache {

    private static final String TAG = "StreamCache";

    /**
     * Each single get, put or clear is atomic.
     */
    private Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /**
     * @return a new stream over the cached data, or null when the URL is not cached
     */
    public InputStream get(String url) {
        // Each stream has its own position over the stored bytes.
        byte[] data = cache.get(url);
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Reads the stream to its end and closes it. A null stream leaves the URL uncached.
     */
    public void put(String url, InputStream is) {
        if (is == null) {
            return;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The whole stream is held in memory, with no size limit.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            // On IOException the stream is left open, the partial data is dropped and an earlier
            // entry for the URL stays.
            is.close();
            // Replaces any earlier entry for the URL.
            cache.put(url, os.toByteArray());
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    public void clear() {
        cache.clear();
    }
}
