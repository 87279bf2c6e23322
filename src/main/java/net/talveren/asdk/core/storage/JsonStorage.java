/*
 * Keeps JSON text records in one SQLite table reached through a DatabaseHelper; each record has a
 * filter value, a sub-filter, a date string, an optional image blob and a unique key. Writes
 * (insert, upsert, delete, table create and drop) take the write side of one shared read-write
 * lock, and most reads take the read side. The cursor-returning queries hand the open cursor to
 * the caller, who must close it. Upserts look a row up by _key, then either insert it or replace
 * it under its existing _id. loadFilterList scans the table once and caches the distinct
 * sub-filters, which getFilterList then returns.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.Logger;

/**
 * Stores JSON records in a local SQLite table.
 */
public class JsonStorage {
	private static final String TAG = "JSONStorage";

	// database helper
	private DatabaseHelper helper;

	/**
	 * Writers are exclusive and readers share the lock. Being reentrant lets upsert call insert
	 * while it already holds the write lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(); 

	// database file name
	private static final String DATABASE_NAME = "json_data.db";

	// table name
	public static final String TABLE_NAME = "json_data";

	// create table statement
	private String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ "(_id integer primary key autoincrement,"
			+ "_filter text," + "_date text," + "_image blob,"
			+ "_json_string text,"				
			+ "_filtersub text,"
			+ "_key text unique" + ");";

	// column names
	public static final String ID_COLUMN = "_id";
	public static final String FILTER_COLUMN = "_filter";
	public static final String DATE_COLUMN = "_date";
	public static final String IMAGE_COLUMN = "_image";
	public static final String JSON_STRING_COLUMN = "_json_string";
	public static final String FILTER_SUB_COLUMN = "_filtersub";

	/**
	 * The table declares this column unique, and upsert and upsertAll match existing rows on it.
	 */
	public static final String KEY_COLUMN = "_key";	

	// column indexes
	public static final int ID_INDEX = 0;
	/**
	 * These indexes are valid only for cursors built with getColumns(), whose array lists the
	 * columns in exactly this order.
	 */
	public static final int FILTER_INDEX = 1;
	public static final int DATE_INDEX = 2;
	public static final int IMAGE_INDEX = 3;
	public static final int JSON_STRING_INDEX = 4;

	public static final int FILTER_SUB_INDEX = 5;

	public static final int KEY_INDEX = 6;


	/** filter list */
	private String[] filterList;

	/**
	 * Constructor
	 * @param context context used to open the database
	 */
	public JsonStorage(Context context) {
		helper = new DatabaseHelper(context, DATABASE_NAME, 1, TABLE_NAME,
				CREATE_TABLE_SQL);
	}

	/**
	 * This helper takes no lock, so callers must already hold the write lock, as insertAll and
	 * upsertAll do. It returns 0 when _id is supplied, otherwise the row id from
	 * SQLiteDatabase.insert, which is -1 on failure.
	 */
	private long insertValues(ContentValues values, SQLiteDatabase db) {
		long key = 0;
		if(values.containsKey(ID_COLUMN)){
			Logger.error(TAG,"Culom _id is autoincrement.");
			// _id is autoincrement; setting it may collide.
			return key;
		}else {
			key = db.insert(TABLE_NAME, null, values);

			if (key > 0) {
				Logger.debug(TAG,"[Insert] success:" + key);
			} else {
				Logger.error(TAG, "Failed to insert into " + TABLE_NAME);

			}
		}

		return key;
	}


	// Insert.
	public int insertAll(List<ContentValues> valuesList) {
		// Each row is a separate insert with no transaction, so a failure part-way leaves earlier
		// rows stored. cnt counts only positive row ids; for example, three values where one
		// carries _id give 2.
		int cnt = 0;
		try {
			long key = 0;
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			for(ContentValues values : valuesList) {
				key = insertValues(values, db);
				if(key > 0) {
					cnt ++;
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
		return cnt;
	}

	// Insert.
	public long insert(ContentValues values) {
		long key = 0;
		try {
			lock.writeLock().lock();
			// This repeats the _id rejection in insertValues but runs under its own lock, so it
			// can be called without holding one.
			if(values.containsKey(ID_COLUMN)){
				Logger.error(TAG,"Culom _id is autoincrement.");
				// _id is autoincrement; setting it may collide.
				return key;
			}else {
				SQLiteDatabase db = helper.getWritableDatabase();
				key = db.insert(TABLE_NAME, null, values);

				if (key > 0) {
					Logger.debug(TAG,"[Insert] success:" + key);
				} else {
					Logger.error(TAG, "Failed to insert into " + TABLE_NAME);

				}
			}

		} finally {
			lock.writeLock().unlock();
		}

		return key;
	}



	/**
	 * Unlike the other query methods, this one takes no read lock. selectionArgs must be non-null
	 * because it is iterated for logging.
	 */
	public Cursor queryFilterCursor(String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getReadableDatabase();

		Logger.debug(TAG,"[GET FILTER CURSOR] where:" + selection);
		for(int i=0;i < selectionArgs.length;i++){
			Logger.debug(TAG,"[GET FILTER CURSOR] selection:" + selectionArgs[i]);			
		}

		Cursor cursor = null;

		try {
			// Leaving groupBy, having and orderBy null returns every matching row in no guaranteed
			// order. A failed query is logged and null is returned.
			cursor = db.query(TABLE_NAME, this.getColumns(), selection, selectionArgs, null,
					null, null);
		} catch(SQLException exp) {
			Logger.printStackTrace(TAG, exp);
		}

		return cursor;		
	}



	public Cursor queryFilterCursorWithLimit(String selection, String[] selectionArgs, int limit) {
		Cursor cursor = null;
		try {
			lock.readLock().lock();
			SQLiteDatabase db = helper.getReadableDatabase();

			Logger.debug(TAG,"[GET FILTER CURSOR] where:" + selection);
			for(int i=0;i < selectionArgs.length;i++){
				Logger.debug(TAG,"[GET FILTER CURSOR] selection:" + selectionArgs[i]);			
			}
			try {
				// The limit is passed as text, so 10 becomes "10". The lock covers only creating
				// the query, and the caller reads the rows later outside it.
				cursor = db.query(TABLE_NAME, this.getColumns(), selection, selectionArgs,
						null, null, null, String.valueOf(limit));
			} catch(SQLException exp) {
				Logger.printStackTrace(TAG, exp);
			}
		} finally {
			lock.readLock().unlock();
		}
		return cursor;
	}

	public Cursor queryFilterCursorOrdered(String selection, String[] selectionArgs, String orderBy, int limit) {
		Cursor cursor = null;
		try {
			lock.readLock().lock();
			SQLiteDatabase db = helper.getReadableDatabase();
			Logger.debug(TAG,"[GET FILTER CURSOR] where:" + selection);
			for(int i=0;i < selectionArgs.length;i++){
				Logger.debug(TAG,"[GET FILTER CURSOR] selection:" + selectionArgs[i]);
			}
			try {
				// orderBy is a raw SQL ORDER BY clause such as "_date desc", and it is inserted
				// into the query as given.
				cursor = db.query(TABLE_NAME, this.getColumns(), selection, selectionArgs,
						null, null, orderBy, String.valueOf(limit));
			}catch(SQLException exp) {
				Logger.printStackTrace(TAG, exp);
			}
		} finally {
			lock.readLock().unlock();
		}
		return cursor;
	}

	/**
	 * A handle obtained here is not covered by the lock used by the rest of this class.
	 */
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db;
	}

	public void logRecords(Cursor cursor) {

		// Rows are visited by absolute position, so the cursor is left on its last row. The image
		// is logged as its byte length, or 0 when the column is null.
		for(int i=0;i<cursor.getCount();i++){
			cursor.moveToPosition(i);
			Logger.debug(TAG,"[RECORD]" 
					+ " |" + cursor.getInt(ID_INDEX)
					+ "|" + cursor.getString(FILTER_INDEX)
					+ "|" + cursor.getString(DATE_INDEX)
					+ "|" + (cursor.isNull(IMAGE_INDEX) ? 0 : cursor.getBlob(IMAGE_INDEX).length)
					+ "|" + cursor.getString(JSON_STRING_INDEX)
					+ "|" + cursor.getString(FILTER_SUB_INDEX)
					+ "|" + cursor.getString(KEY_INDEX)
					+ "|");	
		}
	}

	public void loadFilterList(String filter_key) {
		List<String> list = new ArrayList<String>();

		Cursor cursor= null;
		try {
			lock.readLock().lock();
			SQLiteDatabase db = helper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, getColumns(), null, null,
					null, null, null);

			// With a null filter_key, every row contributes its sub-filter. Otherwise only rows
			// whose _filter equals filter_key contribute. Empty and repeated sub-filters are
			// skipped, and the first-seen order is kept.
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				if (filter_key == null) {
					String filter = cursor.getString(FILTER_SUB_INDEX);
					if (filter.length() > 0 && !list.contains(filter)) {
						Logger.debug(TAG,"[Filter_List] add:" + filter);
						list.add(filter);
					}
				}else{
					if(cursor.getString(FILTER_INDEX).equals(filter_key)){
						String filter = cursor.getString(FILTER_SUB_INDEX);
						if (filter.length() > 0 && !list.contains(filter)) {
							Logger.debug(TAG,"[Filter_List] add:" + filter);
							list.add(filter);
						}
					}									
				}
			}
			// This replaces the cached array on each successful scan. If the scan throws, the
			// previous cache is kept.
			filterList = list.toArray(new String[] {});
		} finally {
			// If the query itself throws, cursor is still null here; the read lock is released all
			// the same.
			if (cursor != null) {
				cursor.close();
			}
			lock.readLock().unlock();
		}
	}

	/**
	 * Compresses a bitmap to PNG.
	 * 
	 * @param bitmap  bitmap
	 * 
	 * @return compressed bytes, or <code>null</code> if bitmap is null
	 */
	public byte[] compressBitmap(Bitmap bitmap, int score) {
		if (bitmap == null) {
			return null;
		}
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so score does not change the resulting bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, score, baos);
		data = baos.toByteArray();
		return data;
	}


	// delete records
	public int deleteRecords(String whereClause, String[] whereArgs) {
		int ret = 0;
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();

			// This returns the number of rows deleted. Null whereClause and whereArgs delete every
			// row.
			ret = db.delete(TABLE_NAME, whereClause, whereArgs);

		} finally {
			lock.writeLock().unlock();
		}
		return ret;
	}

	public int upsertAll(List<ContentValues> valuesList){
		Cursor cursor = null;
		Map<Long, Boolean> results = new HashMap<Long, Boolean>();
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			for(ContentValues values : valuesList) {
				String[] selection = new String[]{values.getAsString(KEY_COLUMN)};		
				cursor = db.query(TABLE_NAME, this.getColumns(), // Which columns to
						// return
						KEY_COLUMN + " = ?", // Rows with the given key
						selection,
						null, // Don't group the rows
						null, // Don't filter by row groups
						null // The sort order
						);

				// A count of zero means no row has this key yet, so the values are inserted as
				// new.
				if(cursor.getCount() <= 0) {
					long key = insertValues(values, db);
					results.put(key, true);
				} else {				
					cursor.moveToFirst();
					// Copying the existing _id into values makes db.replace overwrite that row
					// under the same id. It also changes the caller's ContentValues, which insert
					// would afterwards reject because _id is set.
					values.put(ID_COLUMN, (long) cursor.getInt(ID_INDEX));
					// Replace existing row
					long rowID = db.replace(TABLE_NAME, null, values);
					results.put(rowID, true);
				}
				// Each cursor is closed per iteration. The finally block closes only one left open
				// when a query or write throws mid-loop.
				cursor.close();
			}
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			lock.writeLock().unlock();
		}
		// This counts distinct row ids, not rows processed. Repeated ids, such as several -1
		// failures, are counted once.
		return results.size();
	}

	public long insertWithDate(ContentValues contentValues) {
		// current system time
		long time = System.currentTimeMillis();

		// The date is stored as the decimal string of epoch milliseconds, overwriting any _date
		// the caller set.
		contentValues.put(DATE_COLUMN, String.valueOf(time));

		return insert(contentValues);
	}

	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db;
	}

	public long upsert(ContentValues values) {
		long key = 0;
		Cursor cursor = null;
		try {
			lock.writeLock().lock();

			SQLiteDatabase db = helper.getWritableDatabase();

			// The key is bound as a query argument, so its text is never parsed as SQL.
			String[] selection = new String[]{values.getAsString(KEY_COLUMN)};		

			cursor = db.query(TABLE_NAME, this.getColumns(), // Which columns to
					// return
					KEY_COLUMN + " = ?", // Rows with the given key
					selection,
					null, // Don't group the rows
					null, // Don't filter by row groups
					null // The sort order
					);


			if(cursor.getCount() <= 0) {
				// insert takes the write lock again while it is already held. This works only
				// because ReentrantReadWriteLock lets the owning thread reacquire it.
				key = insert(values);
			} else {
				cursor.moveToFirst();
				values.put(ID_COLUMN, (long) cursor.getInt(ID_INDEX));
				// Replace existing row
				key = db.replace(TABLE_NAME, null, values);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			lock.writeLock().unlock();
		}
		// This is the new or replaced row id, 0 when insert rejects values carrying _id, or -1 on
		// a failed write.
		return key;
	}

	/**
	 * This returns null until loadFilterList has run once. It returns the cached array itself
	 * rather than a copy.
	 */
	public String[] getFilterList() {

		return filterList;
	}


	/**
	 * A fresh array is built on each call, so callers may change it without affecting later
	 * queries.
	 */
	public String[] getColumns() {
		String[] columns = { ID_COLUMN, FILTER_COLUMN, DATE_COLUMN, IMAGE_COLUMN, 
				JSON_STRING_COLUMN, FILTER_SUB_COLUMN, KEY_COLUMN};
		return columns;
	}	

	/**
	 * "if not exists" makes this harmless to call repeatedly. After dropTable, it recreates an
	 * empty table.
	 */
	public void createTable() {
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL(CREATE_TABLE_SQL);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void dropTable() {
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			// This removes every record and the table itself. Later inserts and queries fail until
			// createTable runs again.
			db.execSQL("drop table if exists " + TABLE_NAME +";");
		} finally {
			lock.writeLock().unlock();
		}
	}


}
