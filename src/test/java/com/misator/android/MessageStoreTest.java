/*
 * Tests MessageDbManager directly: which packets it accepts, how it lists a channel, how it
 * applies read counts, and how BaseMessage.createView renders status and location. db() builds the
 * manager lazily on a plain FragmentActivity, and each test calls it before using the db field.
 * msg builds a packet with every field set, and at builds local timestamps on given days of one
 * fixed month.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.LocationItem;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.DateSeparatorMessage;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.zeeya.android.R;

/** The message store's rules and how a stored row shows. */
public class MessageStoreTest extends WttTestCase {
    private MessageDbManager db;

    /** A row read back equals what was stored; the core fields are required, the others have defaults. */
    @Test
    public void storesRowsFieldByField() throws Exception {
        Packet full = msg("m1", "##2", 2, 5);
        full.put("member_name", "Bob").put("read_count", 3).put("extra", "{\"a\":1}");
        // The first insert succeeds; the same msg_id inserted again is refused below.
        assertTrue(db().insertMessage(full));
        BaseMessage m = db.getItem("m1");
        assertEquals(Arrays.asList("##2", "m1", 2, 5L, "text", "m1", "1", "Bob", 3, "{\"a\":1}"), Arrays.asList(m.channelId,
                m.messageId, m.messageStatus, m.time, m.messageType, m.messageData, m.senderId, m.senderName, m.readCount, m.extraData));
        assertFalse(db.insertMessage(full));

        Packet bare = msg("m2", "##2", 2, 6);
        bare.remove("member_id");
        // Without member_id the row still stores and falls back to "", "", 0 and "{}".
        db.insertMessage(bare);
        m = db.getItem("m2");
        assertEquals(Arrays.asList("", "", 0, "{}"), Arrays.asList(m.senderId, m.senderName, m.readCount, m.extraData));

        // Removing any one of these keys makes the insert fail and stores nothing.
        for (String key : new String[]{"channel_id", "msg_id", "status", "time", "type", "data"}) {
            Packet p = msg("m3", "##2", 2, 7);
            p.remove(key);
            assertFalse(key, db.insertMessage(p));
            assertNull(key, db.getItem("m3"));
        }
        // Batch entries use "id" instead of "msg_id". h2 lacks data, and h1 is not found
        // afterwards either, so one bad entry leaves the whole batch unstored.
        db.batchInsert(new JsonParser().parse("[{\"id\":\"h1\",\"channel_id\":\"##2\",\"status\":3,\"time\":8,\"type\":\"text\",\"data\":\"x\"},"
                + "{\"id\":\"h2\",\"channel_id\":\"##2\",\"status\":3,\"time\":9,\"type\":\"text\"}]").getAsJsonArray());
        assertNull(db.getItem("h1"));
    }

    /** Newest rows up to the limit, oldest first, a date separator before each day's first and a blank row last. */
    @Test
    public void listsChannelWithDateSeparators() {
        db().insertMessage(msg("c", "##1", 2, at(2, 9)));
        db.insertMessage(msg("a", "##1", 2, at(1, 10)));
        db.insertMessage(msg("b", "##1", 2, at(1, 11)));
        db.insertMessage(msg("x", "##2", 2, at(1, 12)));
        // Rows come oldest first even though c was inserted first, with one separator per day, and
        // x from ##2 is left out.
        assertEquals("[1 Jan 2024, a, b, 2 Jan 2024, c, blank]", rows(30));
        // A limit of 2 keeps the newest two, b and c; a is dropped, but day 1 still gets its
        // separator because of b.
        assertEquals("[1 Jan 2024, b, 2 Jan 2024, c, blank]", rows(2));
    }

    /** Read counts apply to the channel's rows within each inclusive time range; a bad entry changes nothing. */
    @Test
    public void updatesReadCountsByTimeRange() throws Exception {
        for (int t = 100; t <= 400; t += 100) db().insertMessage(msg("r" + t, "##1", 2, t));
        db.insertMessage(msg("other", "##2", 2, 200));
        // Ranges are inclusive: r100 and r200 get 2, and r300 gets 1.
        db.updateReadCount("##1", new JSONArray("[{\"_id\":2,\"min_time\":100,\"max_time\":200},{\"_id\":1,\"min_time\":300,\"max_time\":300}]"));
        // The second entry has no times, and none of this array is applied: r400 stays 0, even
        // though the first entry covers it.
        db.updateReadCount("##1", new JSONArray("[{\"_id\":5,\"min_time\":100,\"max_time\":400},{\"_id\":5}]"));
        assertEquals("[2, 2, 1, 0, 0]", Arrays.stream(new String[]{"r100", "r200", "r300", "r400", "other"})
                .map(id -> db.getMessageReadCount(id)).collect(Collectors.toList()).toString());
    }

    /** Each status shows its text and only a failed send shows the exclamation button; a stale SENDING row has failed. */
    @Test
    public void showsStatusOfMyRows() {
        // msg sets member_id "1", so with this setting every row is one of my own.
        Conf.putString("member_id", "1");
        // Indexed by status value. The time 9:05 is at(1, 9) plus 300000 ms, which is five
        // minutes.
        String[] texts = {"Sending…", "Sending failed", "9:05", "9:05", "Sending failed", "Uploading…", "", "Upload failed"};
        for (int s = Message.STATUS_PENDING; s <= Message.STATUS_UPLOAD_FAILED; s++) {
            db().insertMessage(msg("s" + s, "##1", s, at(1, 9) + 300000));
            View row = show("s" + s);
            assertEquals(texts[s], ((TextView) row.findViewById(R.id.message_time)).getText().toString());
            assertEquals(s == 1 || s == 4, row.findViewById(R.id.message_exclamation_btn).getVisibility() == View.VISIBLE);
        }
        assertEquals(Message.STATUS_SEND_FAILED, db.getItem("s1").messageStatus);
    }

    /** A row shows the location pin only for a "location" with "loc" in its extra; coordinates are [lng, lat]. */
    @Test
    public void parsesLocations() {
        String[] extras = {ChatTest.PIN, "{\"location\":{\"title\":\"Depot\"}}", "oops"};
        for (int i = 0; i < extras.length; i++) {
            // Status 3 with sender 2 makes this a received message from another member.
            db().insertMessage(msg("l" + i, "##1", 3, 1).put("member_id", "2").put("extra", extras[i]));
            assertEquals(i == 0, show("l" + i).findViewById(R.id.message_location).getVisibility() == View.VISIBLE);
        }
        // A round trip through toString keeps latitude and longitude apart.
        LocationItem item = LocationItem.fromString(LocationItem.newLocation(37.56, 126.97).toString());
        assertEquals(37.56, item.getLatitude(), 0);
        assertEquals(126.97, item.getLongitude(), 0);
        // A location without "loc" does not parse.
        assertNull(LocationItem.fromString("{\"title\":\"Depot\"}"));
    }

    private MessageDbManager db() {
        if (db == null) db = new MessageDbManager(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        return db;
    }

    private View show(String id) {
        View row = db.getItem(id).createView();
        // Runs work the view posted to the main looper, so text and visibility are final.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static Packet msg(String id, String channelId, int status, long time) {
        return json("msg_id", id, "channel_id", channelId, "status", status, "time", time, "type", "text", "data", id, "member_id", "1");
    }

    private static long at(int day, int hour) {
        // Month 0 is the first month; the time is in the default time zone, which the date labels
        // also depend on.
        return new GregorianCalendar(2024, 0, day, hour, 0).getTimeInMillis();
    }

    private String rows(int limit) {
        // Separators show as their date text and the blank row as "blank", so the list reads like
        // "[1 Jan 2024, a, blank]".
        return db.getMessageInChannel("##1", limit).stream().map(m -> m instanceof DateSeparatorMessage ? ((DateSeparatorMessage) m).date
                : m instanceof BlankMessage ? "blank" : m.messageData).collect(Collectors.toList()).toString();
    }
}
