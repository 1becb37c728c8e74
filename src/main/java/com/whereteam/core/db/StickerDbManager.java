package com.whereteam.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;


import java.util.ArrayList;

/**
 * History of sent stickers, one row per sticker id with the time it was last sent.
 */
public class StickerDbManager extends CoreDbManager<String> {
    protected static String tableName = "sticker_history";

    private static SQLiteOpenHelper sqliteHelper;

    public StickerDbManager(Context context) {
        super(context);
        init();
    }

    public StickerDbManager(FragmentActivity activity) {
        super(activity);
        init();
    }

    private void init() {
        tag = "StickerDbManager";
        table = tableName;
        createSql = "CREATE TABLE " + tableName + " (sticker_id TEXT PRIMARY KEY, time INTEGER)";
    }

    /**
     * Sticker ids, most recently sent first.
     */
    public ArrayList<String> getHistory() {
        openForRead("getHistory");
        ArrayList<String> ids = new ArrayList<>();
        Cursor c = db.query(tableName, new String[]{"sticker_id"}, null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Records that stickerId was sent now.
     */
    public void addHistory(String stickerId) {
        openForWrite("addHistory");
        ContentValues values = new ContentValues();
        values.put("sticker_id", stickerId);
        values.put("time", System.currentTimeMillis());
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        synchronized (StickerDbManager.class) {
            if (sqliteHelper == null)
                sqliteHelper = new SQLiteHelper(this, app, tableName, null, getDbVersion());
            return sqliteHelper;
        }
    }
}
