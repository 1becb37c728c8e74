/*
 * Drives the chat page, HistoryPage, against the server object and Peer clients from WttTestCase.
 * A Peer acting as Bob emits messages, and the app, connected as Alice, stores them in the message
 * and channel stores and shows them as rows. Delivery is asynchronous, so every check polls with
 * waitFor instead of asserting at once. The private helpers build on each other: open waits until
 * the channel is stored before opening its page, say types and presses send, stored reads the
 * message store back as text, and row finds a rendered row by its text. exclamation and longPress
 * click a control, then idle the main looper and take the newest dialog.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.DateSeparatorMessage;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.MessageReaderPage;
import com.misator.android.page.UserInfoPage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.zeeya.android.R;

public class ChatTest extends WttTestCase {
    /**
     * The location is a Point whose coordinates are longitude first, so 126.97 is the longitude
     * and 37.56 the latitude; rowActions expects them back in the other order as
     * geo:37.560000,126.970000.
     */
    static final String PIN = "{\"location\":{\"title\":\"Depot\",\"loc\":{\"type\":\"Point\",\"coordinates\":[126.97,37.56]}}}";

    /** Job 5: the chat page shows the channel, fetches its history, loads older rows on scroll up and marks all read. */
    @Test
    public void chatPageShowsHistory() {
        // Bob exists and listens for read_count before Alice connects, so he can later await the
        // read receipt Alice sends when she opens the chat.
        Peer bob = new Peer("key-bob", "read_count");
        // These 31 messages are sent while Alice is offline, so they exist only as server history
        // that the page has to fetch.
        for (int i = 0; i < 31; i++) bobSays(bob, "##1", "m" + i, "{}");
        waitFor("history on the server", () -> server.messages("##1").size() == 31);
        connect("key-alice");
        // This one arrives while Alice is online, so it is the only message notified and counted
        // as unread, giving the unreadCount of 1 checked below.
        bobSays(bob, "##1", "m31", "{}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notified", () -> shadowOf(nm).getNotification("##1", 0) != null);
        assertEquals(1, new ChannelDbManager(app).getChannel("##1").unreadCount);

        HistoryPage page = open("##1");
        assertEquals("Dispatch", page.getTitle().toString());
        assertEquals("#Dispatch", text(page, R.id.page_title));
        assertEquals("alice", text(page, R.id.username));
        assertEquals("Back", text(page, R.id.back_btn));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // Opening the chat clears the channel's notification and resets its unread count to 0.
        assertNull(shadowOf(nm).getNotification("##1", 0));
        assertEquals(0, new ChannelDbManager(app).getChannel("##1").unreadCount);
        JSONObject read = bob.await("read_count").optJSONArray("data").optJSONObject(0);
        assertEquals(1, read.optInt("_id"));
        // Server index 31 is the 32nd and newest message, and its time is the max_time of the
        // receipt.
        assertEquals(server.messages("##1").get(31).get("time").getAsLong(), read.optLong("max_time"));

        ListView list = (ListView) page.findViewById(R.id.message_list);
        // Row 0 is a date separator and row 31 the blank row, which leaves 30 message rows. Row 1
        // matches server message 2, so the page shows the newest 30 of the 32 and holds back m0
        // and m1.
        waitFor("history fetched", () -> list.getCount() == 32);
        assertTrue(list.getItemAtPosition(0) instanceof DateSeparatorMessage);
        assertTrue(list.getItemAtPosition(31) instanceof BlankMessage);
        assertEquals(server.messages("##1").get(2).get("data").getAsString(), ((Message) list.getItemAtPosition(1)).messageData);
        // Runs main-looper work due within the next 200 ms, so the list is settled before the drag
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A drag from y 0 down to 5000 in 100-pixel steps pulls the list down, toward its oldest
        // rows, which makes the page load older history.
        for (int y = 0; y <= 5000; y += 100) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        // 34 is the previous 32 rows plus the two older messages m0 and m1.
        waitFor("older rows", () -> list.getCount() == 34);
    }

    /** Job 6: typed text becomes a PENDING row, then SENDING, then SENT with the server's time. */
    @Test
    public void sendsText() {
        connect("key-alice").onStartCommand(null, 0, 2);
        HistoryPage page = open("##1");
        say(page, "hello drivers");
        waitFor("stored on the server", () -> server.messages("##1").size() == 1);
        JsonObject sent = server.messages("##1").get(0);
        MessageDbManager db = new MessageDbManager(page);
        // The stored row is keyed by the msg_id the server recorded, and it counts as sent once
        // its status reaches STATUS_SENT.
        waitFor("sent", () -> db.getItem(sent.get("msg_id").getAsString()).messageStatus == Message.STATUS_SENT);
        BaseMessage message = db.getItem(sent.get("msg_id").getAsString());
        // The local row takes the server's time rather than the time it had when it was queued.
        assertEquals(sent.get("time").getAsLong(), message.time);
        assertEquals("hello drivers", message.messageData);
        assertEquals("1", sent.get("member_id").getAsString());
        // Exactly one copy reaches the server, so the PENDING, SENDING and SENT steps never send
        // the message twice.
        assertEquals(1, server.messages("##1").size());
    }

    /** Offline sends fail; the exclamation button deletes one and resends the other once connected. */
    @Test
    public void failedSendOffersResendAndDelete() {
        connect("key-alice");
        HistoryPage page = open("##1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored later for the resend.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network and the connection reset, the server sees member 1 as offline
        // before anything is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.resetConnection();
        waitFor("offline", () -> !server.isOnline("1"));
        say(page, "first");
        say(page, "second");
        // Both sends fail while offline. stored lists texts oldest first, so the result also
        // checks their order.
        waitFor("both failed", () -> stored("##1", Message.STATUS_SEND_FAILED).equals("[first, second]")
                && page.findViewById(R.id.message_exclamation_btn).getVisibility() == View.VISIBLE);

        AlertDialog dialog = exclamation(page);
        // Item 1 of the dialog is Delete. The resend further down clicks item 0.
        assertEquals("[Resend, Delete, Cancel]", Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        // Delete asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A status of -1 lists rows of any status, so only "second" is left in the store, and the
        // "first" row is also gone from the list.
        waitFor("deleted", () -> stored("##1", -1).equals("[second]") && row(page, "first") == null);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The broadcast asks the app to reconnect after the network is restored; the wait below
        // needs both the app and the server to see the link.
        broadcast(new Intent("wt.TRY_TO_CONNECT"));
        waitFor("reconnected", () -> app.isServiceConnected() && server.isOnline("1"));
        // Only "second" still has a failed send, so the exclamation button found now is its own;
        // item 0 resends it.
        shadowOf(exclamation(page)).clickOnItem(0);
        waitFor("resent", () -> stored("##1", Message.STATUS_SENT).equals("[second]"));
        assertEquals("second", server.messages("##1").get(0).get("data").getAsString());
        // The server holds just the resent message, because the offline attempts never reached it.
        assertEquals(1, server.messages("##1").size());
    }

    /** Job 7: another member's message is stored, notified off screen, reloads the page on screen; read counts show on my rows. */
    @Test
    public void receivesMessagesAndReadCounts() {
        connect("key-alice");
        HistoryPage page = open("##1");
        Peer bob = new Peer("key-bob");
        // Bob writes to ##2 while Alice has ##1 open, which tests the off-screen path.
        bobSays(bob, "##2", "elsewhere", "{}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notified", () -> shadowOf(nm).getNotification("##2", 0) != null);
        assertEquals("elsewhere", new MessageDbManager(app).getItem("elsewhere").messageData);
        assertEquals(1, new ChannelDbManager(app).getChannel("##2").unreadCount);

        bobSays(bob, "##1", "omw", "{}");
        waitFor("shown", () -> row(page, "omw") != null);
        // Only a channel that is not on screen gets a notification; ##1 is open, so it gets none.
        assertNull(shadowOf(nm).getNotification("##1", 0));
        say(page, "copy that");
        waitFor("sent", () -> stored("##1", Message.STATUS_SENT).equals("[copy that]"));
        // Server index 1 is Alice's reply, because "omw" is index 0.
        long sentAt = server.messages("##1").get(1).get("time").getAsLong();
        ListAdapter rows = ((ListView) page.findViewById(R.id.message_list)).getAdapter();
        // The last row is the blank row, so the second to last is the newest message. The page has
        // reloaded once that row carries the server's time.
        waitFor("reloaded", () -> ((Message) rows.getItem(rows.getCount() - 2)).time == sentAt);
        // My new row shows no read count until another member reads it.
        assertEquals(View.GONE, page.findViewById(R.id.message_read_count).getVisibility());
        // Fetched before read_all, so the check below shows that a message loaded earlier still
        // renders "Read" when its view is built after the update.
        BaseMessage unbuilt = new MessageDbManager(page).getItem(((Message) rows.getItem(rows.getCount() - 2)).messageId);
        bob.emit("read_all", json("channel_id", "##1"));
        waitFor("read count", () -> "Read".equals(text(page, R.id.message_read_count)));
        assertEquals("Read", ((TextView) unbuilt.createView().findViewById(R.id.message_read_count)).getText().toString());
    }

    /** Job 8: a row's long press offers who read (MessageReaderPage) and copy; its thumbnail and location pin open the profile and a map. */
    @Test
    public void rowActions() {
        Peer bob = new Peer("key-bob", "read_count");
        bobSays(bob, "##1", "depot", PIN);
        connect("key-alice");
        HistoryPage page = open("##1");
        waitFor("row", () -> row(page, "depot") != null);
        // Awaiting Bob's read receipt makes sure Alice has read the row, so she is listed as its
        // reader.
        bob.await("read_count");

        AlertDialog options = longPress(page, "depot");
        // Item 1 is Copy and item 0 opens the reader list.
        assertEquals("[Who read this message, Copy]", Arrays.toString(shadowOf(options).getItems()));
        shadowOf(options).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("depot", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(longPress(page, "depot")).clickOnItem(0);
        Intent reader = shadowOf(page).getNextStartedActivity();
        // bobSays uses the text as msg_id, so the reader page gets "depot".
        assertEquals("depot", reader.getStringExtra("msg_id"));
        MessageReaderPage readers = Robolectric.buildActivity(MessageReaderPage.class, reader).setup().get();
        ListView list = (ListView) readers.findViewById(R.id.reader_list);
        waitFor("readers", () -> list.getCount() == 1);
        assertEquals("Alice (Dispatcher)", list.getItemAtPosition(0));

        page.findViewById(R.id.message_thumbnail).performClick();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(UserInfoPage.class.getName(), profile.getComponent().getClassName());
        // The thumbnail opens the sender's profile; Bob is member 2.
        assertEquals("2", profile.getStringExtra("user_id"));

        // Registers an activity that handles ACTION_VIEW for geo: URIs, so the pin click has a map
        // to resolve to.
        ComponentName maps = new ComponentName("maps", "maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // The German locale uses a comma as decimal separator. The expected dots below show that
        // the geo URI is formatted independently of the default locale.
        Locale.setDefault(Locale.GERMANY);
        page.findViewById(R.id.message_location).performClick();
        // A geo URI puts latitude first and uses six decimals, the reverse of PIN's
        // longitude-first coordinates.
        assertEquals("geo:37.560000,126.970000", shadowOf(page).getNextStartedActivity().getDataString());
    }

    /** Job 19: wt.SHARE_LOCATION_CHANGE takes the device's last location, which my next message carries. */
    @Test
    public void locationUpdateRidesOnMessages() throws Exception {
        connect("key-alice");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.56);
        here.setLongitude(126.97);
        // The last known GPS location is set before the broadcast, because the broadcast is what
        // reads it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        broadcast(new Intent("wt.SHARE_LOCATION_CHANGE"));
        HistoryPage page = open("##1");
        say(page, "here");
        waitFor("sent", () -> stored("##1", Message.STATUS_SENT).equals("[here]"));
        JSONObject extra = new JSONObject(server.messages("##1").get(0).get("extra").getAsString());
        // The sent extra keeps the GeoJSON order of [longitude, latitude].
        assertEquals("[126.97,37.56]", extra.getJSONObject("location").getJSONObject("loc").getString("coordinates"));
        waitFor("pin", () -> page.findViewById(R.id.message_location).getVisibility() == View.VISIBLE);
    }

    private HistoryPage open(String channelId) {
        // The channel list arrives asynchronously after connecting, so chat is only called once
        // the channel is stored.
        waitFor("channels", () -> new ChannelDbManager(app).getChannel(channelId) != null);
        return chat(channelId);
    }

    private static void say(HistoryPage page, String text) {
        ((EditText) page.findViewById(R.id.textfield)).setText(text);
        // action_btn is the send button; the click queues the typed text.
        page.findViewById(R.id.action_btn).performClick();
    }

    private static void bobSays(Peer bob, String channelId, String text, String extra) {
        // The text doubles as msg_id, so tests can look up a message in the store and a row on
        // screen by the same string.
        bob.emit("message", json("msg_id", text, "channel_id", channelId, "type", "text", "data", text, "extra", extra));
    }

    /** The stored texts of a channel with that status (-1: any), oldest first. */
    private String stored(String channelId, int status) {
        // A limit of 99 covers every message these tests store. Rows with a null messageId are
        // left out, and toString gives strings such as "[first, second]" for comparison.
        return new MessageDbManager(app).getMessageInChannel(channelId, 99).stream()
                .filter(m -> m.messageId != null && (status < 0 || m.messageStatus == status))
                .map(m -> m.messageData).collect(Collectors.toList()).toString();
    }

    private static View row(HistoryPage page, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by the text they render, so only rows built so far in the list can be
        // found; gives the first match or null.
        page.findViewById(R.id.message_list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static AlertDialog exclamation(HistoryPage page) {
        page.findViewById(R.id.message_exclamation_btn).performClick();
        return latestDialog();
    }

    private static AlertDialog longPress(HistoryPage page, String text) {
        row(page, text).performLongClick();
        return latestDialog();
    }

    private static AlertDialog latestDialog() {
        // Idling lets the click's dialog be shown before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(HistoryPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
