package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.stub.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends WttTestCase {
    static final Intent TRY = new Intent("wt.TRY_TO_CONNECT");

    /** Job 1: WttApp from the manifest opens Conf, writes the first-run defaults, registers the call broadcasts and starts the service and the watchdog; with no pass key the service connects nowhere and the defaults stay. */
    @Test
    public void appStartsServiceAndWatchdog() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WttService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WttService.class, service).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 3000;
        waitFor("a connect attempt", () -> System.currentTimeMillis() > end);
        assertTrue(Conf.getBoolean("attach_location", false));
        assertFalse(app.socketConnecting);
        assertEquals(WttWatchdog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Conf.putString("member_id", "1");
        broadcast(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "2").putExtra("member_name", "Bob"));
        assertEquals(CallingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Job 2: the service connects, authenticates with the pass key and stores who I am and my channels. */
    @Test
    public void serviceConnectsAndAuthenticates() {
        connect("key-alice");
        waitFor("channels", () -> new ChannelDbManager(app).getChannels(ChannelItem.TYPE_TALK_PUBLIC).size() == 3);
        assertEquals("1", Me.getMemberId());
        assertEquals("alice", Conf.getUserId());
        assertTrue(server.isOnline("1"));
    }

    /** Job 20: after authentication the API's talk list (my public talk channels) is kept in the app's preferences. */
    @Test
    public void storesTalkList() throws Exception {
        connect("key-dave");
        waitFor("talk list", () -> app.getPreferences().contains("talkList"));
        JSONObject list = new JSONObject(app.getPreferences().getString("talkList", ""));
        assertEquals("##3", list.getJSONArray("data").getJSONObject(1).getString("id"));
        assertEquals(2, list.getJSONArray("data").length());
    }

    /** wt.TRY_TO_CONNECT starts no connect while connected or connecting; no network resets a pending connect. */
    @Test
    public void tryToConnectOnlyWhenIdle() {
        connect("key-alice");
        app.socketConnectingSince = 0;
        broadcast(TRY);
        app.resetConnection();
        app.socketConnecting = true;
        broadcast(TRY);
        assertTrue(app.socketConnecting);
        assertEquals(0, app.socketConnectingSince);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(TRY);
        assertFalse(app.socketConnecting);
        assertEquals(0, app.socketConnectingSince);
        shadowOf(cm).setActiveNetworkInfo(network);
        broadcast(TRY);
        waitFor("connected", app::isServiceConnected);
    }

    /** A key the server refuses, and no key at wt.TRY_TO_CONNECT, wipe the databases, sticker files and connection. */
    @Test
    public void lostKeyWipesAllData() throws Exception {
        File sticker = seed();
        Conf.putString("pass_key", "key-wrong");
        Robolectric.buildService(WttService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor("wiped", () -> !sticker.exists());
        assertWiped();
        seed();
        broadcast(TRY);
        assertWiped();
    }

    private File seed() throws Exception {
        new ChannelDbManager(app).saveChannel("1#2", "Bob");
        File file = new File(app.getFilesDir(), "sticker/1/main.png");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void assertWiped() {
        assertFalse(new File(app.getFilesDir(), "sticker").exists());
        assertNull(new ChannelDbManager(app).getChannel("1#2"));
        assertNull(Conf.getPassKey());
        assertNull(app.socketClient);
        assertFalse(app.socketConnecting);
    }

    /** A dropped connection reconnects through wt.TRY_TO_CONNECT after a delay that grows while the server is down. */
    @Test
    public void reconnectsAfterGrowingDelay() {
        connect("key-alice");
        List<Long> tries = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tries.add(SystemClock.uptimeMillis());
            }
        }, new IntentFilter(TRY.getAction()));
        server.stop();
        tick("three tries", () -> tries.size() == 3);
        assertTrue(tries.get(1) - tries.get(0) >= 3000);
        assertTrue(tries.get(2) - tries.get(1) >= 7000);
        server = StubServer.start();
        System.setProperty("wtt.node_url", server.url());
        tick("back online", () -> server.isOnline("1"));
    }

    /** Waits while the main looper's clock runs, 100 ms a step. */
    private void tick(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
