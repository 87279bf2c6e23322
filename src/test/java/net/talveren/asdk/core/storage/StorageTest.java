/*
 * Robolectric tests for JsonStorage and ListStorage, the SDK's two SQLite stores. JsonStorage is
 * tested for insert, upsert, filtered query, filter lists and delete. It is also tested for
 * logging rows that lack an image, and for staying writable after a read fails on a dropped table.
 * ListStorage is tested for whole-list replace, read and clear, and for many reads from two
 * threads at once.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.core.DependencyInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's two SQLite stores.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Fills every column, with an empty byte array for the image. One test removes the image
     * afterwards.
     */
    private static ContentValues row(String filter, String sub, String key, String json) {
        ContentValues values = new ContentValues();
        values.put(JsonStorage.FILTER_COLUMN, filter);
        values.put(JsonStorage.FILTER_SUB_COLUMN, sub);
        values.put(JsonStorage.KEY_COLUMN, key);
        values.put(JsonStorage.JSON_STRING_COLUMN, json);
        values.put(JsonStorage.IMAGE_COLUMN, new byte[0]);
        return values;
    }

    @Test
    public void jsonStorageKeepsRowsByKeyAndListsFilters() {
        JsonStorage storage = DependencyInjector.get(JsonStorage.class);
        // insertWithDate returns a value above zero when the row is stored.
        assertTrue(storage.insertWithDate(row("news", "game", "k1", "{\"a\":1}")) > 0);
        storage.insert(row("news", "info", "k2", "{\"a\":2}"));
        storage.insert(row("mail", "box", "k3", "{\"a\":3}"));
        // upsert on the existing key k1 replaces its JSON, so news still holds two rows, with k1
        // now {"a":9}.
        storage.upsert(row("news", "game", "k1", "{\"a\":9}"));

        Cursor cursor = storage.queryFilterCursor(JsonStorage.FILTER_COLUMN + " = ?", new String[] {"news"});
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // The first row read is k1, carrying the replaced JSON.
        assertEquals("{\"a\":9}", cursor.getString(JsonStorage.JSON_STRING_INDEX));
        cursor.close();

        // Collects the sub-filter values under news: game and info. Passing null collects them for
        // every filter: game, info and box.
        storage.loadFilterList("news");
        assertArrayEquals(new String[] {"game", "info"}, storage.getFilterList());
        storage.loadFilterList(null);
        assertEquals(3, storage.getFilterList().length);

        // deleteRecords returns the number of rows removed, one here.
        assertEquals(1, storage.deleteRecords(JsonStorage.KEY_COLUMN + " = ?", new String[] {"k3"}));
    }

    @Test
    public void rowsWithoutAnImageAreLoggedAndAFailedFilterReadLeavesTheStoreWritable() throws Exception {
        // Uses a fresh JsonStorage rather than the injected one, since this test drops its table.
        JsonStorage storage = new JsonStorage(RuntimeEnvironment.getApplication());
        ContentValues noImage = row("news", "game", "k1", "{}");
        noImage.remove(JsonStorage.IMAGE_COLUMN);
        storage.insert(noImage);
        Cursor cursor = storage.queryFilterCursor(JsonStorage.KEY_COLUMN + " = ?", new String[] {"k1"});
        storage.logRecords(cursor);
        cursor.close();

        // With the table gone, loadFilterList throws SQLiteException.
        storage.dropTable();
        try {
            storage.loadFilterList(null);
            fail();
        } catch (SQLiteException expected) {
        }
        // The write runs on another thread with a 10-second limit. If the failed read had left a
        // lock behind, get would time out instead of passing.
        ExecutorService writer = Executors.newSingleThreadExecutor();
        try {
            assertTrue(writer.submit(() -> {
                storage.createTable();
                return storage.insert(row("news", "game", "k2", "{}"));
            }).get(10, TimeUnit.SECONDS) > 0);
        } finally {
            writer.shutdownNow();
        }
    }

    @Test
    public void listStorageReplacesAndClearsItsList() {
        ListStorage storage = new ListStorage(RuntimeEnvironment.getApplication());
        storage.replaceAll(new ArrayList<String>(Arrays.asList("a", "b")));
        // The second call replaces the list wholly, so only c, d and e remain.
        storage.replaceAll(new ArrayList<String>(Arrays.asList("c", "d", "e")));
        ArrayList<String> read = new ArrayList<String>();
        storage.readAll(read);
        assertEquals(Arrays.asList("c", "d", "e"), read);
        storage.clearAll();
        read.clear();
        storage.readAll(read);
        assertTrue(read.isEmpty());
    }

    @Test
    public void twoReadersAtOnceBothReadTheList() throws Exception {
        ListStorage storage = new ListStorage(RuntimeEnvironment.getApplication());
        storage.replaceAll(new ArrayList<String>(Arrays.asList("a", "b", "c")));
        // Two threads share 200 reads, and each read must return all three items within 30
        // seconds.
        ExecutorService readers = Executors.newFixedThreadPool(2);
        try {
            List<Future<Integer>> reads = new ArrayList<Future<Integer>>();
            for (int i = 0; i < 200; i++) {
                reads.add(readers.submit(() -> {
                    ArrayList<String> read = new ArrayList<String>();
                    storage.readAll(read);
                    return read.size();
                }));
            }
            for (Future<Integer> read : reads) {
                assertEquals(3, (int) read.get(30, TimeUnit.SECONDS));
            }
        } finally {
            // shutdownNow interrupts any reads still running after a failure.
            readers.shutdownNow();
        }
    }
}
