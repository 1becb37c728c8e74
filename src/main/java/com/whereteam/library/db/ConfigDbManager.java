/*
 * Stores string settings in a one-table SQLite database, one row per key. Each read or write first
 * calls the base class's lazy open, which gets the database through createHelper; all instances
 * share one static helper and so one database.
 */
package com.whereteam.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value settings store.
 */
public class ConfigDbManager extends BaseDbManager {
    private static SQLiteOpenHelper sqliteHelper;

    public ConfigDbManager(Context context) {
        super(context);
        tag = "ConfigDbManager";
        table = "config";
        createSql = "CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)";
    }

    /**
     * Returns the stored value, or null when the key is absent.
     */
    public String getValue(String key) {
        openForRead("getValue");
        Cursor c = db.rawQuery("SELECT value FROM config WHERE key=?", new String[]{key});
        try {
            // A stored NULL value also returns null, so an absent key and a null value look alike.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void setValue(String key, String value) {
        openForWrite("setValue");
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // key is the primary key, so CONFLICT_REPLACE overwrites the old row instead of failing;
        // setting a key twice keeps the last value.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        // The class lock stops two threads from each building a helper; the first caller becomes
        // its manager.
        synchronized (ConfigDbManager.class) {
            if (sqliteHelper == null)
                sqliteHelper = new SQLiteHelper(this, context.getApplicationContext(), "config", null, getDbVersion());
            return sqliteHelper;
        }
    }
}
