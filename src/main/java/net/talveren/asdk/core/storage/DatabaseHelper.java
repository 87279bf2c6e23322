package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database of one table, made by the given SQL; a new version drops and remakes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String tableName;
    private final String createSql;

    public DatabaseHelper(Context context, String databaseName, int version, String tableName,
            String createSql) {
        // A null cursor factory means SQLite's default cursors.
        super(context, databaseName, null, version);
        this.tableName = tableName;
        this.createSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every row. tableName must name the table that createSql makes, or
        // the old table survives next to it.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
