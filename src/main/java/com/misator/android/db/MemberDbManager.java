/*
 * Keeps each channel's member list in the SQLite table "member", keyed by channel_id. saveMembers
 * replaces a whole channel's list from the server's JSON. getMembers reads it back in stored
 * order, optionally filtered by name, and caps the count. Each method opens the database through
 * the CoreDbManager base first, and one static SQLiteOpenHelper serves all instances.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;

import com.misator.android.item.MemberItem;
import com.whereteam.core.db.CoreDbManager;
import com.whereteam.library.db.BaseDbManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members of each channel, as the server last listed them.
 */
public class MemberDbManager extends CoreDbManager<MemberItem> {
    protected static String tableName = "member";
    private static SQLiteOpenHelper sqliteHelper;

    public String createTableSql = "create table " + tableName +
            " (channel_id VARCHAR(255), id VARCHAR(255), name VARCHAR(255));" +
            "Create Index member_channel_id ON member(channel_id);";

    public MemberDbManager(Context context) {
        super(context);
        init();
    }

    public MemberDbManager(FragmentActivity activity) {
        super(activity);
        init();
    }

    private void init() {
        tag = "MemberDbManager";
        table = tableName;
        createSql = createTableSql;
    }

    /**
     * Up to limit members of the channel in the server's order; a non-null keyword keeps the names
     * that contain it.
     */
    public List<MemberItem> getMembers(String channelId, String keyword, String limit) {
        openForRead("getMembers");
        // The keyword is wrapped in % for LIKE, so a % or _ inside it also acts as a wildcard;
        // limit is bound as text.
        Cursor c = keyword == null
                ? query("channel_id=? ORDER BY rowid LIMIT ?", new String[]{channelId, limit})
                : query("channel_id=? AND name LIKE ? ORDER BY rowid LIMIT ?",
                        new String[]{channelId, "%" + keyword + "%", limit});
        List<MemberItem> members = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // Reads columns by position, id at 1 and name at 2, following the table order
                // channel_id, id, name; reordering or adding columns must change these.
                members.add(new MemberItem(c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return members;
    }

    /**
     * Replaces the channel's members with the server's list in one transaction.
     */
    public void saveMembers(String channelId, JSONArray members) {
        openForWrite("saveMembers");
        // The delete and the inserts commit together. When an entry lacks id or name,
        // getJSONObject or getString throws JSONException before setTransactionSuccessful, so
        // endTransaction rolls back and the old list stays.
        db.beginTransaction();
        try {
            db.delete(tableName, "channel_id=?", new String[]{channelId});
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("channel_id", channelId);
                values.put("id", member.getString("id"));
                values.put("name", member.getString("name"));
                db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        if (sqliteHelper == null)
            sqliteHelper = new BaseDbManager.SQLiteHelper(this, app, tableName, null, getDbVersion());
        return sqliteHelper;
    }
}
