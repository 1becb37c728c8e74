/*
 * Stores chat messages in one SQLite table and turns rows back into typed message objects. Writers
 * insert messages from JSON, singly or as a batch inside a transaction, skipping ids already
 * stored, and change single columns by msg_id. Readers query by channel or by id and build
 * messages through readMessage, which maps columns by position. Each public query or update method
 * opens the database through openForRead or openForWrite before using db, and all instances share
 * one static SQLiteOpenHelper. getMessageInChannel returns a display list: oldest first, a date
 * separator before each new day, and a blank message at the end.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.whereteam.core.db.CoreDbManager;
import com.whereteam.library.db.BaseDbManager;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.DateSeparatorMessage;
import com.misator.android.message.FileMessage;
import com.misator.android.message.ImageMessage;
import com.misator.android.message.LocationMessage;
import com.misator.android.message.Message;
import com.misator.android.message.StickerMessage;
import com.misator.android.message.StreamingAudioMessage;
import com.misator.android.message.TextMessage;
import com.misator.android.message.VideoMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDbManager extends CoreDbManager<Message> {
    /**
     * Formats a message time to the day only, so getMessageInChannel treats two times on the same
     * calendar day in the default time zone as the same day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    protected static String tableName = "message";

    /**
     * Static, so every MessageDbManager uses one helper, which createHelper creates on first use.
     */
    private static SQLiteOpenHelper sqliteHelper;

    /**
     * Column order matters here: readMessage and getImagesUrlInChannel read cursor columns by
     * index, from 0 for channel_id to 9 for extra, so adding or reordering columns shifts every
     * index. The two indexes serve the lookups by channel and by message id below.
     */
    public String createTableSql = "create table " + tableName +
            " (channel_id VARCHAR(255), msg_id VARCHAR(255), status INT, time INT, type VARCHAR(255), data VARCHAR(81920), " +
            "member_id VARCHAR(255), member_name VARCHAR(255), read_count INT, " +
            "extra VARCHAR(81920));" +
            "Create Index message_channel_id ON message(channel_id);" +
            "Create Index message_msg_id ON message(msg_id);";

    protected String logTag = "MessageDbManager";

    /**
     * Both constructors set the inherited tag, table and createSql fields after super(...)
     * returns; readMessage checks activityRef for null before using it.
     */
    public MessageDbManager(Context context) {
        super(context);
        tag = logTag;
        table = tableName;
        createSql = createTableSql;
    }

    public MessageDbManager(FragmentActivity activity) {
        super(activity);
        tag = logTag;
        table = tableName;
        createSql = createTableSql;
    }

    /**
     * Removes every row with this msg_id and reports nothing when no row matches.
     */
    public void deleteMessage(String msgId) {
        openForWrite("deleteMessage");
        db.delete(tableName, "msg_id=?", new String[]{msgId});
    }

    /**
     * Builds download URLs for the channel's image messages whose status is sent or received. Each
     * URL is the CDN base, then "/download/", then the "id" field of the row's JSON data column. A
     * row whose data is not JSON or has no "id" is printed and skipped, and the rest of the list
     * is still built.
     */
    public String[] getImagesUrlInChannel(String channelId) {
        openForRead("getImagesUrlInChannel");
        Cursor res = query("channel_id=? AND type=? AND (status=? OR status=?)",
                new String[]{channelId, Message.TYPE_IMAGE, String.valueOf(Message.STATUS_SENT), String.valueOf(Message.STATUS_RECEIVED)});
        ArrayList<String> array = new ArrayList<>();

        while (res != null && res.moveToNext()) {
            try {
                JSONObject data = new JSONObject(res.getString(5));
                String url = data.getString("id");
                array.add(app.getCdnUrl() + "/download/" + url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (res != null) res.close();

        return array.toArray(new String[array.size()]);
    }

    /**
     * Returns the first row with this msg_id as a typed message, or null when no row matches.
     */
    public BaseMessage getItem(String msgId) {
        openForRead("getItem");
        Cursor c = query("msg_id=?", new String[]{msgId});
        BaseMessage message = null;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    message = readMessage(c);
                }
            } finally {
                if (c != null) {
                    // Close Cursor
                    c.close();
                }
            }
        }

        return message;
    }

    /**
     * The largest stored time. The current clock time is used only when the cursor returns no
     * row.
     */
    public long getLatestMessageTime() {
        openForRead("getLatestMessageTime");
        // MAX runs over the whole table, across all channels.
        Cursor res = db.rawQuery("SELECT MAX(time) FROM " + tableName, null);

        try {
            if (res.moveToFirst()) {
                return res.getLong(0);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return new Date().getTime();
    }

    /**
     * Loads the newest limit messages of a channel and returns them oldest first. The query sorts
     * newest first so that LIMIT keeps the latest rows, and inserting each row at index 0 reverses
     * that order. Day separators are then added, and a BlankMessage is appended last, so a channel
     * with no rows returns a list holding only that blank entry.
     */
    public List<Message> getMessageInChannel(String channelId, int limit) {
        FragmentActivity activity = activityRef.get();
        List<Message> array = new ArrayList<>();

        openForRead("getMessageInChannel");
        Cursor c = query("channel_id=? ORDER BY time DESC LIMIT " + limit, new String[]{channelId});

        try {
            while (c != null && c.moveToNext()) {
                array.add(0, readMessage(c));
            }
            // Insert a date separator before the first message of each day
            String lastdate = "";
            for (int i = 0; i < array.size(); i++) {
                Message msg = array.get(i);
                Date date = new Date(msg.time);
                String msgDate = dateFormat.format(date);
                if (!lastdate.equals(msgDate)) {
                    lastdate = msgDate;
                    DateSeparatorMessage msgDateSep = new DateSeparatorMessage(activity);
                    msgDateSep.date = lastdate;
                    array.add(i, msgDateSep);
                    // Example: m1 and m2 on day A and m3 on day B give [sepA, m1, m2, sepB, m3].
                    // Inserting sepA at i moves m1 to i+1, so this step plus the loop's own step
                    // lands on m2; m1 needs no check because its date already equals lastdate.
                    i++;
                }
            }
        } finally {
            if (c != null) {
                // Close Cursor
                c.close();
            }
        }
        // The logged count includes the separators but not the trailing blank entry.
        Log.v(logTag, "request load " + limit + ", actual loaded " + array.size());

        array.add(new BlankMessage(activity));

        return array;
    }

    /**
     * Returns read_count from the first row with this msg_id, or 0 when no row matches.
     */
    public int getMessageReadCount(String msgId) {
        openForRead("getMessageReadCount");
        Cursor res = db.rawQuery("SELECT read_count FROM " + tableName + " WHERE msg_id=?", new String[]{msgId});

        try {
            if (res.moveToFirst()) {
                return res.getInt(0);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }

        return 0;
    }

    /**
     * Returns the id of the message that follows currentItem in its channel by time, or null when
     * no message is later. The query does not filter on type, and it needs a strictly greater
     * time, so a message with the same time as currentItem is never returned.
     */
    public String getNextAudioMessageId(StreamingAudioMessage currentItem) {
        String channelId = currentItem.channelId;
        long time = currentItem.time;
        openForRead("getNextAudioMessageId");
        Cursor c = query("channel_id=? AND time>? ORDER BY time ASC LIMIT 1", new String[]{channelId, String.valueOf(time)});
        String id = null;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    id = readMessage(c).messageId;
                }
            } finally {
                if (c != null) {
                    // Close Cursor
                    c.close();
                }
            }
        }
        return id;
    }

    /**
     * Inserts items from the server in one transaction and skips any whose "id" is already stored.
     * A non-object element, a missing key or a bad field throws and ends the loop;
     * setTransactionSuccessful is then never reached, so endTransaction rolls back every row this
     * call inserted. Errors are only printed, so the caller cannot tell a rollback from success.
     */
    public void batchInsert(JsonArray array) {
        try {
            openForWrite("batch insert");
            db.beginTransaction();
            for (JsonElement i : array) {
                JsonObject item = (JsonObject) i;

                if (!isMessageExists(item.get("id").getAsString())) {
                    // Reserialises the Gson object into an org.json object, because
                    // toContentValues reads org.json.
                    db.insert(tableName, null, toContentValues(new JSONObject(item.toString())));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one message keyed by "msg_id" unless that id is already stored. Returns true only
     * when the insert was issued, and false when the id exists or any step throws.
     */
    public boolean insertMessage(JSONObject jObj) {
        try {
            if (!isMessageExists(jObj.getString("msg_id"))) {
                openForWrite("insert");
                // Passes a copy because toContentValues writes an "id" key into the object it
                // gets, so the caller's JSONObject stays as it was.
                db.insert(tableName, null, toContentValues(new JSONObject(jObj.toString())));
                Log.i(logTag, "insert " + jObj.toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when at least one row has this msg_id; a query error is printed and reported as false.
     */
    public boolean isMessageExists(String msgId) {
        openForRead("isMessageExists");
        Cursor c = query("msg_id=?", new String[]{msgId});
        try {
            if (c != null && c.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null) {
                // Close Cursor
                c.close();
            }
        }
        return false;
    }

    public void updateData(String msgId, String data) {
        try {
            openForWrite("updateData");
            ContentValues content = new ContentValues();
            content.put("data", data);
            db.update(tableName, content, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element of data holds a read count under "_id" and an inclusive time range under
     * "min_time" and "max_time". Every message of the channel whose time falls in that range gets
     * that count. Example: {"_id":3,"min_time":100,"max_time":200} sets read_count to 3 for times
     * 100 to 200. Where ranges overlap, later elements overwrite earlier ones. All updates share
     * one transaction, so an exception on any element discards them all.
     */
    public void updateReadCount(String channelId, JSONArray data) {
        try {
            openForWrite("updateReadCount");
            db.beginTransaction();
            JSONObject jObj;
            // One ContentValues is reused, and each put replaces read_count for the next update.
            ContentValues content = new ContentValues();
            for (int i = 0; i < data.length(); ++i) {
                jObj = data.getJSONObject(i);
                content.put("read_count", jObj.getInt("_id"));
                db.update(tableName, content, "channel_id=? AND time>=? AND time <=?",
                        new String[]{
                                channelId,
                                String.valueOf(jObj.getLong("min_time")),
                                String.valueOf(jObj.getLong("max_time"))});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void updateStatus(String msgId, int status) {
        try {
            openForWrite("updateStatus");
            ContentValues content = new ContentValues();
            content.put("status", status);
            db.update(tableName, content, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTime(String msgId, long time) {
        try {
            openForWrite("updateTime");
            ContentValues content = new ContentValues();
            content.put("time", time);
            db.update(tableName, content, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a message subclass from the type column (index 4), then copies all ten columns by
     * position. An unknown type returns a BlankMessage at once, with none of the row's fields
     * copied. When activityRef is null, the message is built with a null activity.
     */
    protected BaseMessage readMessage(Cursor cursor) {
        BaseMessage message;
        FragmentActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        String type = cursor.getString(4);
        if (Message.TYPE_STREAMING_AUDIO.equals(type)) {
            message = new StreamingAudioMessage(activity);
        } else if (Message.TYPE_IMAGE.equals(type)) {
            message = new ImageMessage(activity);
        } else if (Message.TYPE_TEXT.equals(type)) {
            message = new TextMessage(activity);
        } else if (Message.TYPE_FILE.equals(type)) {
            message = new FileMessage(activity);
        } else if (Message.TYPE_STICKER.equals(type)) {
            message = new StickerMessage(activity);
        } else if (Message.TYPE_VIDEO.equals(type)) {
            message = new VideoMessage(activity);
        } else if (Message.TYPE_LOCATION.equals(type)) {
            message = new LocationMessage(activity);
        } else {
            return new BlankMessage(activity);
        }
        message.channelId = cursor.getString(0);
        message.messageId = cursor.getString(1);
        message.messageStatus = cursor.getInt(2);
        message.time = cursor.getLong(3);
        message.messageType = cursor.getString(4);
        message.messageData = cursor.getString(5);
        message.senderId = cursor.getString(6);
        message.senderName = cursor.getString(7);
        message.readCount = cursor.getInt(8);
        message.extraData = cursor.getString(9);

        return message;
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        if (sqliteHelper == null)
            sqliteHelper = new BaseDbManager.SQLiteHelper(this, app, tableName, null, getDbVersion());
        return sqliteHelper;
    }

    /**
     * Maps a message JSON object to a row. When "msg_id" is present it is copied over "id" in the
     * passed object, and "id" supplies msg_id. channel_id, id, status, time, type and data are
     * required and throw JSONException when missing. member_id and member_name default to the
     * empty string, read_count to 0 and extra to "{}".
     */
    protected ContentValues toContentValues(JSONObject jObj) throws JSONException {
        if (jObj.has("msg_id")) {
            jObj.put("id", jObj.getString("msg_id"));
        }

        ContentValues values = new ContentValues();
        values.put("channel_id", jObj.getString("channel_id"));
        values.put("msg_id", jObj.getString("id"));
        values.put("status", jObj.getInt("status"));
        values.put("time", jObj.getLong("time"));
        values.put("type", jObj.getString("type"));
        values.put("data", jObj.getString("data"));
        values.put("member_id", jObj.optString("member_id"));
        values.put("member_name", jObj.optString("member_name"));
        values.put("read_count", jObj.optInt("read_count", 0));
        values.put("extra", jObj.optString("extra", "{}"));
        return values;
    }
}
