/*
 * Base for the app's Robolectric tests: before each test it starts a new stub server, points the
 * app's node, API and CDN URL properties at it and hands the Robolectric application to the
 * classes that keep it in a static field. After each test it drops the connection, disconnects
 * peers, stops the server and resets the static state that would otherwise carry into the next
 * test: the LocalBroadcastManager singleton, database helpers (closed first) and page and call
 * flags. waitFor is the core helper: it runs the main looper until a condition holds, and connect,
 * content and Peer all rely on it to wait for the server's answers. Peer adds a second member on
 * its own socket.io client, so tests can send events and check what others receive.
 */
package com.misator.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.fragment.MessageAddonFragment;
import com.misator.android.item.ChannelItem;
import com.misator.android.item.StickerSetItem;
import com.misator.android.media.PcmPlayer;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;
import com.misator.android.page.BasePage;
import com.misator.android.page.HistoryPage;
import com.misator.android.stub.StubServer;
import com.whereteam.core.db.StickerDbManager;
import com.whereteam.library.db.ConfigDbManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.zeeya.android.R;

/**
 * Runs the app as Robolectric hosts it, against a fresh stub server for each test. The app's
 * static state outlives a test in Robolectric's sandbox, so it is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WttTestCase {
    /**
     * A new server for each test, so no messages or members carry over.
     */
    protected StubServer server;
    protected WttApp app;
    /**
     * Each Peer adds itself once authenticated; all are disconnected in stopServer.
     */
    protected final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Node, API and CDN all point at the one stub server.
        for (String key : new String[]{"wtt.node_url", "wtt.api_url", "wtt.cdn_url"}) {
            System.setProperty(key, server.url());
        }
        app = (WttApp) RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{Message.class, StickerSetItem.class, MessageAddonFragment.class, PcmPlayer.class}) {
            // These classes keep the application in a static field; without this they would still
            // point at the previous test's application.
            setStatic(c, "app", app);
        }
    }

    @After
    public void stopServer() throws Exception {
        // The app's connection is dropped before the server stops.
        app.resetConnection();
        for (Peer peer : peers) peer.client.disconnect();
        server.stop();
        // The singleton would keep receivers registered in the previous test.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        for (Class<?> c : new Class<?>[]{MessageDbManager.class, ChannelDbManager.class, MemberDbManager.class,
                ConfigDbManager.class, StickerDbManager.class}) {
            // setStatic closes each old helper before clearing it, so the next test opens a new
            // database helper.
            setStatic(c, "sqliteHelper", null);
        }
        BasePage.currentPage = "";
        HistoryPage.currentChannelId = "";
        CallingService.isCalling = false;
        PcmPlayer.setEnabled(true);
    }

    /**
     * Sets a static field; a database helper it replaces is closed first.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in c itself; a wrong name throws
        // NoSuchFieldException and fails the test.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) field.get(null)).close();
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds (20 s at most).
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s deadline is checked only after the condition fails, so a condition that already
        // holds returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Work from background threads such as socket callbacks is posted to the main looper;
            // idle runs whatever is due.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in as the larger program would (the pass key in Conf), then starts WttService from the
     * intent WttApp started it with, and waits until the server has authenticated it and my channels
     * are stored.
     */
    protected WttService connect(String passKey) {
        // The pass key is stored before the service starts.
        Conf.putString("pass_key", passKey);
        // WttApp started WttService when it was created; this takes the intent Robolectric
        // recorded for that start.
        Intent intent = shadowOf(app).getNextStartedService();
        WttService service = Robolectric.buildService(WttService.class, intent).create().startCommand(0, 1).get();
        // socketConnecting must already be set when onStartCommand returns.
        assertTrue("connecting", app.socketConnecting);
        try {
            // Both must hold: a live connection and at least one public talk channel stored.
            waitFor("authentication", () -> app.isServiceConnected()
                    && !new ChannelDbManager(app).getChannels(ChannelItem.TYPE_TALK_PUBLIC).isEmpty());
        } catch (AssertionError e) {
            // The timeout message gains the connection flags and member id for diagnosis.
            throw new AssertionError(e.getMessage() + " (connected " + app.isServiceConnected() + ", connecting "
                    + app.socketConnecting + ", member " + Me.getMemberId() + ")", e);
        }
        return service;
    }

    /** The channel's HistoryPage, started from its intent. */
    protected HistoryPage chat(String channelId) {
        Intent intent = new Intent(app, HistoryPage.class).putExtra("channel_id", channelId);
        return Robolectric.buildActivity(HistoryPage.class, intent).setup().get();
    }

    /** The data view (last child) of the newest listed row of that type and status. */
    protected static View content(HistoryPage page, String type, int status) {
        // A one-element array, so the lambda can store the row it finds.
        View[] found = {null};
        waitFor(type + " row", () -> {
            ListAdapter a = ((ListView) page.findViewById(R.id.message_list)).getAdapter();
            // Walks from the last item back, stopping at the first match; with 3 items it checks
            // 2, 1, 0. A missing adapter counts as empty and the wait goes on.
            for (int i = a == null ? 0 : a.getCount(); i-- > 0 && found[0] == null; ) {
                Message m = (Message) a.getItem(i);
                if (type.equals(m.messageType) && m.messageStatus == status) {
                    // A null convertView makes the adapter build a new row.
                    ViewGroup row = (ViewGroup) a.getView(i, null, null);
                    found[0] = row.getChildAt(row.getChildCount() - 1);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected void broadcast(Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so idling runs the receivers
        // before this returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A JSON object from key/value pairs.
     */
    protected static Packet json(Object... keyValues) {
        Packet packet = new Packet();
        // Keys sit at even indexes, values after them: json("channel_id", "##1") gives
        // {"channel_id":"##1"}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) packet.put((String) keyValues[i], keyValues[i + 1]);
        return packet;
    }

    /**
     * Another member, on a socket.io client of its own; it records the events named.
     */
    protected class Peer {
        /**
         * Socket callbacks add from the client's own thread while the test reads on the main
         * thread, hence concurrent collections.
         */
        final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
        SocketIOClient client;

        Peer(String passKey, String... events) {
            SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), server.url(), (ex, c) -> {
                for (String event : events) {
                    // Lists exist only for the events named here, so await works only for those.
                    received.put(event, new CopyOnWriteArrayList<>());
                    c.on(event, (args, ack) -> received.get(event).add(args.optJSONObject(0)));
                }
                // client is set only when the server answers authen, so the wait below is also the
                // wait for authentication.
                c.on("authen", (args, ack) -> client = c);
                c.emit("authen", new JSONArray().put(json("pass_key", passKey)));
            });
            waitFor("peer authentication", () -> client != null);
            peers.add(this);
        }

        void emit(String event, JSONObject arg) {
            // The argument is sent as a one-element socket.io argument array.
            client.emit(event, new JSONArray().put(arg));
        }

        /**
         * The first event of that name, once it has come.
         */
        JSONObject await(String event) {
            // Returns the first one; later events of that name stay in the list.
            waitFor(event, () -> !received.get(event).isEmpty());
            return received.get(event).get(0);
        }
    }
}
