package com.whereteam.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Base of the SQLite stores. Subclasses set tag, table and createSql in their constructors; the
 * database opens lazily on the first openForRead/openForWrite.
 */
public abstract class BaseDbManager {
    protected SQLiteDatabase db;
    protected String tag;
    protected String table;
    protected String createSql;
    protected Context context;

    public BaseDbManager(Context context) {
        this.context = context;
    }

    public void openForRead(String reason) {
        open(reason);
    }

    public void openForWrite(String reason) {
        open(reason);
    }

    private void open(String reason) {
        if (db == null || !db.isOpen()) {
            Log.v(tag, "open for " + reason);
            db = createHelper().getWritableDatabase();
        }
    }

    protected abstract SQLiteOpenHelper createHelper();

    protected int getDbVersion() {
        return 1;
    }

    /**
     * Deletes every row of the table.
     */
    public void clear() {
        openForWrite("clear");
        db.delete(table, null, null);
    }

    /**
     * Creates the manager's schema from its createSql, one ';'-separated statement at a time; an
     * upgrade drops the table and creates it again.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {
        private final BaseDbManager manager;

        public SQLiteHelper(BaseDbManager manager, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.manager = manager;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : manager.createSql.split(";")) {
                if (!sql.trim().isEmpty()) db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + manager.table);
            onCreate(db);
        }
    }
}
