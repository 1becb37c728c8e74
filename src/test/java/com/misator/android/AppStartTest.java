package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;

import org.junit.Test;

public class AppStartTest extends WttTestCase {

    /** Job 1: WttApp from the manifest opens Conf, writes the first-run defaults, registers the call broadcasts and starts the service and the watchdog. */
    @Test
    public void appStartsServiceAndWatchdog() {
        assertTrue(Conf.getBoolean("attach_location", false));
        assertEquals(WttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WttWatchdog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Conf.putString("member_id", "1");
        broadcast(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "2").putExtra("member_name", "Bob"));
        assertEquals(CallingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Job 2: the service connects, authenticates with the pass key and stores who I am and my channels. */
    @Test
    public void serviceConnectsAndAuthenticates() {
        connect("key-alice");
        assertEquals("1", Me.getMemberId());
        assertEquals("alice", Conf.getUserId());
        waitFor("channels", () -> new ChannelDbManager(app).getChannels(ChannelItem.TYPE_TALK_PUBLIC).size() == 3);
        assertTrue(server.isOnline("1"));
    }
}
