package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class CallTest extends WttTestCase {

    /** Job 15: a new call starts CallingService, which rings the member through the server, stamps our p2p channel and opens its chat. */
    @Test
    public void callsMember() throws Exception {
        connectAlice();
        Peer bob = new Peer("key-bob", "calling");
        broadcast(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "2").putExtra("member_name", "Bob (Driver)"));
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(1, call.getIntExtra("action", 0));
        Robolectric.buildService(CallingService.class, call).create().startCommand(0, 1);
        assertEquals("1", bob.await("calling").getString("member_id"));
        assertTrue(new ChannelDbManager(app).getChannel("1#2").lastMsgTime > 0);
        assertEquals("1#2", shadowOf(app).getNextStartedActivity().getStringExtra("channel_id"));
    }

    /** A call from the server starts CallingService with action 2 and opens the p2p chat; a second call meanwhile only toasts; hang-up ends the call. */
    @Test
    public void incomingCallBusyAndHangUp() throws Exception {
        connectAlice();
        new Peer("key-bob").emit("calling", json("calling_id", "c1", "member_id", "1"));
        waitFor("incoming call", () -> shadowOf(app).peekNextStartedService() != null);
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(2, call.getIntExtra("action", 0));
        ServiceController<CallingService> service = Robolectric.buildService(CallingService.class, call).create().startCommand(0, 1);
        assertEquals("1#2", shadowOf(app).getNextStartedActivity().getStringExtra("channel_id"));

        broadcast(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "3").putExtra("member_name", "Carol"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("in calling"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent hangUp = shadowOf(shadowOf(nm).getNotification("calling", 0).actions[0].actionIntent).getSavedIntent();
        service.get().onStartCommand(hangUp, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(CallingService.isCalling);
        assertNull(shadowOf(nm).getNotification("calling", 0));
    }

    /** Connects as Alice; the watchdog's start is not looked at here. */
    private void connectAlice() {
        connect("key-alice");
        shadowOf(app).getNextStartedService();
    }
}
