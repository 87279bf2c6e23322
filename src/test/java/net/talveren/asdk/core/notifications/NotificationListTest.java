/*
 * Robolectric tests for two things: the relative time labels that RelativeTimeFormatter gives at
 * several ages, and the way NotificationReadMarker clears the unread flag only in rows stored
 * under its own filter. The label helper moves a Calendar back from now and formats it with the
 * application's resources. The read-marker test fills the injected JsonStorage through upsert,
 * runs the marker, then reads the json_data table directly.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.storage.JsonStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the notification list shows: when each notification came, and which are still unread.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    /**
     * Moves the current time by amount units of the given Calendar field, then formats the result.
     * For example, SECOND with -30 gives a time half a minute ago, which should read as just now.
     */
    private static String label(int field, int amount) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Calendar time = Calendar.getInstance();
        time.add(field, amount);
        return new RelativeTimeFormatter(resources, time).getText();
    }

    @Test
    public void timeLabelsGrowCoarserWithAge() {
        assertEquals("たった今", label(Calendar.SECOND, -30));
        assertEquals("5分前", label(Calendar.MINUTE, -5));
        assertEquals("3時間前", label(Calendar.HOUR_OF_DAY, -3));
        // The expected yesterday label is built from the same 30-hour shift, so its hour and
        // minute match the current clock. The minute is padded to two digits.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR_OF_DAY, -30);
        assertEquals(String.format("昨日 %d:%02d", yesterday.get(Calendar.HOUR_OF_DAY),
                yesterday.get(Calendar.MINUTE)), label(Calendar.HOUR_OF_DAY, -30));
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        // Calendar months start at zero, so one is added to get the printed month.
        assertEquals(String.format("%d年%d月%d日", old.get(Calendar.YEAR), old.get(Calendar.MONTH) + 1,
                old.get(Calendar.DATE)), label(Calendar.YEAR, -2));
    }

    private static void store(JsonStorage storage, String filter, String key, int unread) {
        ContentValues row = new ContentValues();
        row.put("_filter", filter);
        row.put("_key", key);
        // Every row gets the same date, so only the filter and the unread value differ between
        // rows.
        row.put("_date", "1700000000000");
        // The JSON carries the key as id and the unread flag as 0 or 1. The assertion below
        // compares this text character for character.
        row.put("_json_string", "{\"id\":\"" + key + "\",\"unread\":" + unread + "}");
        storage.upsert(row);
    }

    @Test
    public void readMarkerClearsUnreadOfOneListOnly() {
        JsonStorage storage = DependencyInjector.get(JsonStorage.class);
        store(storage, "game", "n1", 1);
        store(storage, "game", "n2", 0);
        store(storage, "friend", "n3", 1);

        new NotificationReadMarker("game").run();

        List<String> rows = new ArrayList<String>();
        // The rows are ordered by _key, so they come back as n1, n2, n3 whatever their filter.
        Cursor cursor = storage.getReadableDatabase().query("json_data",
                new String[] {"_filter", "_json_string"}, null, null, null, null, "_key");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        // Both game rows now show unread 0. The friend row n3 keeps its 1.
        assertEquals(List.of("game {\"id\":\"n1\",\"unread\":0}", "game {\"id\":\"n2\",\"unread\":0}",
                "friend {\"id\":\"n3\",\"unread\":1}"), rows);
    }
}
