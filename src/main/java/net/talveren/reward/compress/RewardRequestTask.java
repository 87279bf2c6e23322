/*
 * Signs and sends action reports on a background thread, one URL after another. buildRequestUrl
 * keeps each URL's path and merges its query parameters with the device parameters into one
 * key-sorted map. It then replaces the old query with the signed query from
 * Base64ImageDecoder.buildSignedQuery. doInBackground opens a GET connection for each signed URL,
 * logs the status code or the IOException, and always disconnects.
 */
package net.talveren.reward.compress;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sends action reports to the reward server. Each URL's own query parameters are signed together
 * with the device parameters the promotion page gets, and the URL is requested with GET. Only
 * the status code is read, and only logged.
 */
public final class RewardRequestTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = "RewardRequestTask";

    private Context context;
    private String siteId;
    /**
     * Goes into the SHA-1 digest but is never put into the query; siteId only appears in log lines
     * here.
     */
    private String siteKey;

    public RewardRequestTask(Context context, String siteId, String siteKey) {
        this.context = context;
        this.siteId = siteId;
        this.siteKey = siteKey;
    }

    private String buildRequestUrl(String url) {
        Uri uri = Uri.parse(url);
        SortedMap<String, String> params = new TreeMap<String, String>();
        // A name repeated in the query keeps one value, because getQueryParameter returns the
        // first one and the map holds one entry per name.
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        String uid = Base64ImageDecoder.getDeviceId((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        // The device parameters are put after the URL's own, so a URL parameter with the same
        // name, such as user, is overwritten.
        params.put("user", Base64ImageDecoder.hashId(uid));
        params.put("model", Build.MODEL);
        params.put("system", Build.VERSION.RELEASE);
        params.put("sdk_ver", "1.7.1");
        params.put("lang", Base64ImageDecoder.getLanguage());
        params.put("country", Base64ImageDecoder.getCountry());
        // Sent only on a rooted device; otherwise the parameter is left out rather than sent as 0.
        if (Base64ImageDecoder.isPrivileged()) {
            params.put("privileged", "1");
        }
        int queryStart = url.indexOf('?');
        String path = queryStart < 0 ? url : url.substring(0, queryStart);
        return path + "?" + Base64ImageDecoder.buildSignedQuery(params, siteKey);
    }

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            HttpURLConnection connection = null;
            try {
                // getResponseCode sends the request and waits for the answer; the body is never
                // read.
                connection = (HttpURLConnection) new URL(buildRequestUrl(url)).openConnection();
                connection.setRequestMethod("GET");
                Base64ImageDecoder.log(TAG, "site " + siteId + ": action report answered "
                        + connection.getResponseCode());
            } catch (IOException e) {
                // A failed URL is only logged, and the loop goes on with the next one.
                Base64ImageDecoder.logError(TAG, "site " + siteId + ": action report failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
