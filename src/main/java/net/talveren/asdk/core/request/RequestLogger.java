/*
 * Lazily created singleton whose enabled flag is read from ConfigStore once, at construction; when
 * that flag is off, every log method except logResponse's null check returns at once. logRequest
 * records a start time that the next logResponse subtracts from the current time to report elapsed
 * milliseconds, so the two are meant to be called in that order on the shared instance. Message
 * methods pass text through formatMessage before handing it to Logger.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.ConfigStore;

/**
 * Logs requests, responses and messages split into chunks of 100 characters,
 * only when the request logger is enabled in the configuration.
 */
public class RequestLogger {
    private static final int CHUNK_SIZE = 100;
    /**
     * Becomes true only when the config value equals "true" exactly; a missing key or any other
     * value leaves logging off, and the value is never re-read.
     */
    private boolean enabled = false;
    private final static String LOG_TAG = "RequestLogger";

    private static RequestLogger instance = null;

    // Store the start time for the current request/response cycle
    private long requestStartTime = -1;

    private RequestLogger() {
        if (ConfigStore.hasKey("enableRequestLogger")) {
            if (ConfigStore.get("enableRequestLogger").equals("true")) {
                enabled = true;
            }
        }
    }

    /**
     * Example: a 250-character message becomes lines of 100, 100 and 50 characters, each ending in
     * a newline; a null message logs as the literal "null".
     */
    private String formatMessage(String msg) {
        List<String> lines = splitIntoChunks(msg, CHUNK_SIZE);
        if (lines == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for(String line : lines){
            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * start marks where the next chunk begins, and length counts the characters not yet taken.
     * Example with 250 characters and size 100: chunk 0–100 leaves 150, chunk 100–200 leaves 50,
     * and the else branch takes 200–250 and ends the loop. An empty string or a size of zero or
     * less yields an empty list.
     */
    private List<String> splitIntoChunks(String un_chunked_message, int max_chunk_size){
        if(un_chunked_message == null){
            return null;
        }

        if(max_chunk_size <= 0){
            return new ArrayList<String>();
        }

        List<String> retval = new ArrayList<String>();
        int start = 0;
        int stop = 0;
        int length = un_chunked_message.length();

        while(length != 0){
            if(length >= max_chunk_size){
                stop = start + max_chunk_size;
                length = length - max_chunk_size;
            } else {
                stop = un_chunked_message.length();
                length = 0;
            }

            String chunk = un_chunked_message.substring(start, stop);
            retval.add(chunk);
            start+=max_chunk_size;
        }

        return retval;
    }

    public static RequestLogger getInstance() {
        if (instance == null) {
            instance = new RequestLogger();
        }
        return instance;
    }

    /**
     * A null exception is ignored; only the message is logged, with no stack trace, and a null
     * message logs as "null".
     */
    public void logException(String tag, Exception e) {
        if (!enabled) {
            return;
        }
        if (e == null) {
            return;
        }
        String msg = e.getMessage();
        Logger.warn(tag, formatMessage(msg));
    }

    public void logDebug(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Logger.debug(tag, formatMessage(msg));
    }

    /**
     * HttpURLConnection.getRequestProperties throws IllegalStateException once the connection is
     * connected, so this has to run before the request is sent.
     */
    public void logRequest(HttpURLConnection connection, boolean sync) {
        if (!enabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-->[request start]");
        URL url = connection.getURL();
        if (null != url) {
            sb.append("\n [host]:" + url.getHost());
            sb.append("\n [path]:" + url.getPath());
            sb.append("\n [query]:" + url.getQuery());
            sb.append("\n [method]:" + connection.getRequestMethod());
        }

        Map<String, List<String>> headers = connection.getRequestProperties();
        if (null != headers) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                List<String> values = entry.getValue();
                for (int i = 0; i < values.size(); i++) {
                    sb.append("\n [header]k:").append(entry.getKey()).append(",").append("v(").append(i).append("):").append(values.get(i));
                }
            }
        }
        sb.append("\n [sync]:" + sync);
        sb.append("\n-->[request end]");
        Logger.debug(LOG_TAG, sb.toString());
        // The start time is set after the request block is written and is shared by every request
        // on the singleton, so a later logRequest replaces an earlier one's time.
        requestStartTime = System.currentTimeMillis();
    }

    public <T> void logResponse(Response<T> response) {
        if (null == response) {
            return;
        }
        if (!enabled) {
            return;
        }

        // Without a prior logRequest, requestStartTime is still -1, so the figure is the current
        // epoch milliseconds plus one.
        long timeUsed = System.currentTimeMillis() - requestStartTime;
        StringBuilder sb = new StringBuilder();
        Logger.debug(LOG_TAG, "<--[time used] " + timeUsed + " ms ---");
        sb.append("<--[response start]");
        sb.append("\n [status_code]:" + response.statusCode);
        sb.append("\n [reason_phrase]:" + response.reasonPhrase);

        Map<String, List<String>> headers = response.getHeaders();
        if (null != headers) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                List<String> values = entry.getValue();
                for (int i = 0; i < values.size(); i++) {
                    sb.append("\n [header]k:").append(entry.getKey()).append(",").append("v(").append(i).append("):").append(values.get(i));
                }
            }
        }
        sb.append("\n<--[response end]");
        Logger.debug(LOG_TAG, sb.toString());
    }

    public void logVerbose(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Logger.verbose(tag, formatMessage(msg));
    }

    public void logInfo(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Logger.info(tag, formatMessage(msg));
    }

    public void logWarning(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Logger.warn(tag, formatMessage(msg));
    }

    public void logError(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Logger.error(tag, formatMessage(msg));
    }
}
