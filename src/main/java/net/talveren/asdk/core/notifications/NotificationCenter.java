package net.talveren.asdk.core.notifications;

import android.util.SparseIntArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user's unread notification counts per category, as the platform last reported them,
 * and tells the registered listeners whenever they change. Counts are read and changed on the main
 * thread, where the request results arrive.
 */
public class NotificationCenter {
    private static final String TAG = "NotificationCenter";

    /**
     * Told after the counts have changed; it reads them again through count(int).
     */
    public interface Listener {
        void onCountsChanged();
    }

    public interface RefreshCallback {
        void onSuccess();

        void onFailure();
    }

    private SparseIntArray counts = new SparseIntArray();
    /**
     * Copy-on-write lets a listener register another one while notifyListeners iterates, without a
     * ConcurrentModificationException; the new listener is not told in that round.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * @return the unread count of the category, 0 when the platform reported none
     */
    public int count(int category) {
        return counts.get(category, 0);
    }

    /**
     * Listeners stay registered for the life of the process.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Forgets every count, as after the user changed, and tells the listeners.
     */
    public void reset() {
        counts.clear();
        notifyListeners();
    }

    /**
     * Fetches the counts from the platform and replaces the held ones with them. On failure the
     * held counts stay as they were.
     *
     * @param callback may be null
     */
    public void refresh(final RefreshCallback callback) {
        new JsonRequests().postJsonWithHeaders(ApiEndpoints.getBadgeUrl(), "get", null, false,
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                            String content) {
                        try {
                            // {"entry":[{"category":0,"count":2},...]}
                            JSONArray entries = new JSONObject(content).getJSONArray("entry");
                            // Filled apart and swapped in only when every entry parses, so a
                            // malformed body never leaves the counts half replaced. A category
                            // listed twice keeps its last count.
                            SparseIntArray fetched = new SparseIntArray();
                            for (int i = 0; i < entries.length(); i++) {
                                JSONObject entry = entries.getJSONObject(i);
                                fetched.put(entry.getInt("category"), entry.getInt("count"));
                            }
                            // Categories missing from the response read as 0 from now on.
                            counts = fetched;
                        } catch (JSONException e) {
                            Logger.printStackTrace(TAG, e);
                            // A body that does not parse is handled as a failed request: the
                            // callback gets onFailure and the listeners are not told.
                            onFailure(statusCode, headers, content);
                            return;
                        }
                        // Listeners are told after every successful refresh, even when no count
                        // changed.
                        notifyListeners();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers,
                            String error) {
                        Logger.debug(TAG, "refresh failed: " + statusCode + " " + error);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onCountsChanged();
        }
    }
}
