/*
 * Marks stored JSON records under one filter value as read, and runs as a Runnable. It queries
 * json_data for rows whose _filter matches and rewrites each row whose JSON has a nonzero unread
 * field, setting unread to 0. All changed rows are written back in one upsertAll call after the
 * cursor is closed.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.storage.JsonStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReadMarker implements Runnable {
    private static final String LOG_TAG = "NotificationReadMarker";
    private String filter;

    public NotificationReadMarker(String filter) {
        this.filter = filter;
    }

    @Override
    public void run() {
        JsonStorage storage = DependencyInjector.get(JsonStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();

        String[] selectionArgs = {this.filter};
        Cursor cursor = db.query("json_data", storage.getColumns(), "_filter = ?", selectionArgs,
                null, null, null, null);

        // With no matching rows, the cursor is closed and the method returns without touching
        // storage.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();

        List<ContentValues> values = new ArrayList<ContentValues>();
        while (!cursor.isAfterLast()) {
            // Columns are read by index, so these positions must match the order of
            // storage.getColumns().
            String date = cursor.getString(2); // _date
            byte[] image = cursor.getBlob(3); // _image
            String jsonString = cursor.getString(4); // _json_string
            String filterSub = cursor.getString(5); // _filtersub
            String key = cursor.getString(6); // _key

            try {
                JSONObject json = new JSONObject(jsonString);

                // getInt throws JSONException when unread is missing or not numeric, and a
                // malformed _json_string throws as well; the catch logs it and skips only that
                // row.
                if (json.getInt("unread") != 0) {
                    // Unread entry: store it again with unread set to 0.
                    json.put("unread", 0);

                    ContentValues value = new ContentValues();
                    value.put("_date", date);
                    value.put("_image", image);
                    value.put("_json_string", json.toString());
                    value.put("_filter", this.filter);
                    value.put("_filtersub", filterSub);
                    value.put("_key", key);

                    Logger.info(LOG_TAG, "read : " + key);
                    values.add(value);
                }
            } catch (JSONException e) {
                Logger.printStackTrace(LOG_TAG, e);
            }

            cursor.moveToNext();
        }
        cursor.close();

        // Rows already at unread 0 add nothing, so storage is written only when at least one row
        // changed.
        if (values.size() > 0) {
            storage.upsertAll(values);
        }
    }
}
