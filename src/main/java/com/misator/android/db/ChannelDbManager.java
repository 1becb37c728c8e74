/*
 * Keeps channel rows in the SQLite table "channel" through the CoreDbManager base, and each method
 * first calls openForRead or openForWrite. Server data arrives through saveChannel. The unread
 * count, last message time and follow flag change through single-column updates that never add
 * rows. readChannel maps every column back into a ChannelItem. One SQLiteOpenHelper, built lazily,
 * is shared by all instances.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;

import com.misator.android.item.ChannelItem;
import com.whereteam.core.db.CoreDbManager;
import com.whereteam.library.db.BaseDbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels I belong to, with local state (unread count, last message time, follow).
 */
public class ChannelDbManager extends CoreDbManager<ChannelItem> {
    protected static String tableName = "channel";
    /**
     * Static, so every ChannelDbManager reuses the helper that createHelper builds the first time.
     */
    private static SQLiteOpenHelper sqliteHelper;

    /**
     * Local-state columns default to 0, so a channel first stored by saveChannel starts with no
     * unread messages, time 0 and not followed.
     */
    public String createTableSql = "create table " + tableName +
            " (id VARCHAR(255) PRIMARY KEY, type INT, title VARCHAR(255), unread_count INT DEFAULT 0, " +
            "last_msg_time INT DEFAULT 0, member_count INT DEFAULT 0, last_msg VARCHAR(1024), follow INT DEFAULT 0);";

    public ChannelDbManager(Context context) {
        super(context);
        init();
    }

    public ChannelDbManager(FragmentActivity activity) {
        super(activity);
        init();
    }

    private void init() {
        tag = "ChannelDbManager";
        table = tableName;
        createSql = createTableSql;
    }

    /**
     * Channels of one type in the order they were first stored.
     */
    public List<ChannelItem> getChannels(int type) {
        openForRead("getChannels");
        List<ChannelItem> channels = new ArrayList<>();
        // Rows are only inserted, and updates keep the rowid, so rowid order is first-stored
        // order.
        Cursor c = query("type=? ORDER BY rowid", new String[]{String.valueOf(type)});
        try {
            while (c.moveToNext()) {
                channels.add(readChannel(c));
            }
        } finally {
            c.close();
        }
        return channels;
    }

    /**
     * Returns null when the channel is not stored.
     */
    public ChannelItem getChannel(String id) {
        openForRead("getChannel");
        Cursor c = query("id=?", new String[]{id});
        try {
            return c.moveToNext() ? readChannel(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores a p2p channel under the member's name.
     */
    public void saveChannel(String id, String title) {
        ChannelItem item = new ChannelItem();
        item.id = id;
        item.type = ChannelItem.TYPE_P2P;
        item.title = title;
        saveChannel(item);
    }

    /**
     * Inserts the channel or updates its type, title and member count; local state stays.
     */
    public void saveChannel(ChannelItem item) {
        openForWrite("saveChannel");
        ContentValues values = new ContentValues();
        values.put("type", item.type);
        values.put("title", item.title);
        values.put("member_count", item.memberCount);
        // Updates first and inserts only when no row matched, so an existing row keeps
        // unread_count, last_msg_time, last_msg and follow.
        if (db.update(tableName, values, "id=?", new String[]{item.id}) == 0) {
            values.put("id", item.id);
            db.insert(tableName, null, values);
        }
    }

    public void updateTime(String id, long time) {
        update(id, "last_msg_time", time);
    }

    public void updateUnreadCount(String id, int count) {
        update(id, "unread_count", count);
    }

    public void increaseUnreadCount(String id) {
        openForWrite("increaseUnreadCount");
        // Increments inside SQLite in one statement with no read first; an id with no row changes
        // nothing.
        db.execSQL("UPDATE " + tableName + " SET unread_count = unread_count + 1 WHERE id=?", new Object[]{id});
    }

    public void setFollow(String id, boolean follow) {
        update(id, "follow", follow ? 1 : 0);
    }

    /**
     * For an id with no row, the update matches nothing and no row is added.
     */
    protected void update(String id, String column, long value) {
        openForWrite("update " + column);
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(tableName, values, "id=?", new String[]{id});
    }

    protected ChannelItem readChannel(Cursor c) {
        ChannelItem item = new ChannelItem();
        item.id = c.getString(c.getColumnIndexOrThrow("id"));
        item.type = c.getInt(c.getColumnIndexOrThrow("type"));
        item.title = c.getString(c.getColumnIndexOrThrow("title"));
        item.unreadCount = c.getInt(c.getColumnIndexOrThrow("unread_count"));
        item.lastMsgTime = c.getLong(c.getColumnIndexOrThrow("last_msg_time"));
        item.memberCount = c.getInt(c.getColumnIndexOrThrow("member_count"));
        item.lastMsg = c.getString(c.getColumnIndexOrThrow("last_msg"));
        // follow is stored as 1 or 0; any other value reads as false.
        item.follow = c.getInt(c.getColumnIndexOrThrow("follow")) == 1;
        return item;
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        if (sqliteHelper == null)
            sqliteHelper = new BaseDbManager.SQLiteHelper(this, app, tableName, null, getDbVersion());
        return sqliteHelper;
    }
}
