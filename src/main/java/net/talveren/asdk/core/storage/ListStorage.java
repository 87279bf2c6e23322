package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores a list of strings in a local SQLite table.
 */
public class ListStorage {
	private DatabaseHelper helper;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	private static final String DATABASE_NAME = "gree_list_stroage.db";
	private static final String TABLE_NAME = "list_storage";
	
	private static final String ID_COLUMN = "id";
	private static final String VALUE_COLUMN = "value";	

	/**
	 * Constructor
	 * 
	 * @param context context used to open the database
	 */
	public ListStorage(Context context) {
		String createTableSql = "CREATE TABLE " + TABLE_NAME + "("
			+ ID_COLUMN + " integer primary key autoincrement, "
			+ VALUE_COLUMN + " text not null)";
		helper = new DatabaseHelper(context, DATABASE_NAME, 1, TABLE_NAME, createTableSql);
	}

	/**
	 * Deletes all stored values.
	 */
	public void clearAll() {
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			// Each operation closes the database, so the next call has the helper open it again.
			db.close();
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Reads all stored values in id order. It takes the write lock, as it closes the database that
	 * another reader would still be using.
	 * @param listObject list the values are added to
	 */
	public void readAll(ArrayList<String> listObject) {
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getReadableDatabase();
			// Ordering by the autoincrement id returns the values in the order replaceAll inserted
			// them.
			Cursor c = db.query(TABLE_NAME, new String[] {ID_COLUMN, VALUE_COLUMN}, null, 
					null, null, null, ID_COLUMN);
			while (c.moveToNext()) {
				// Column 1 is VALUE_COLUMN in the projection above.
				listObject.add(c.getString(1));
			}
			c.close();
			db.close();
		} finally {
			lock.writeLock().unlock();
		}		
	}
	
	/**
	 * Replaces all stored values with the given list.
	 * 
	 * @param listObject values to store
	 */
	public void replaceAll(ArrayList<String> listObject) {
		try {
			lock.writeLock().lock();
			SQLiteDatabase db = helper.getWritableDatabase();
			// Delete and inserts run without a transaction, so a failure partway leaves only some
			// of the values stored. The write lock keeps readers from seeing the table in that
			// partial state.
			db.delete(TABLE_NAME, null, null);
			for (String s : listObject) {
				ContentValues values = new ContentValues();
				// The value column is not null, so a null element makes insert fail and skip that
				// element.
				values.put(VALUE_COLUMN, s);
				db.insert(TABLE_NAME, null, values);
			}
			db.close();
		} finally {
			lock.writeLock().unlock();
		}
	}
}
