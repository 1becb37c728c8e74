package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.page.MainPage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.zeeya.android.R;

public class WatchdogTest extends WttTestCase {

    /** Job 3: while a page shows, the watchdog's check rejoins the talk channel; the server's answer turns the status bar spinner off. */
    @Test
    public void rejoinsTalkChannel() throws Exception {
        connect("key-alice");
        waitFor("channels", () -> new ChannelDbManager(app).getChannels(ChannelItem.TYPE_TALK_PUBLIC).size() == 3);
        View spinner = Robolectric.buildActivity(MainPage.class).setup().get().findViewById(R.id.indeterminate_progressbar);
        startWatchdog();
        waitFor("joined", () -> spinner.getVisibility() == View.GONE);
        Peer bob = new Peer("key-bob", "join_talk_channel");
        bob.emit("join_talk_channel", json("channel_id", "##1"));
        assertEquals(2, bob.await("join_talk_channel").getInt("online"));
    }

    /** In base-station mode the watchdog relaunches MainPage from its second check without a page. */
    @Test
    public void relaunchesMainPageInBaseStationMode() {
        app.setBaseStationMode(true);
        shadowOf(app).getNextStartedService();
        startWatchdog();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(MainPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the watchdog from the app's intent and runs its first check. */
    private void startWatchdog() {
        Robolectric.buildService(WttWatchdog.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
