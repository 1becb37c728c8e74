package com.misator.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.misator.android.db.MessageDbManager;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.zeeya.android.R;

public class ChatTest extends WttTestCase {

    /** Job 6: typed text becomes a PENDING row, then SENDING, then SENT with the server's time. */
    @Test
    public void sendsText() {
        connect("key-alice");
        HistoryPage page = Robolectric.buildActivity(HistoryPage.class,
                new Intent(app, HistoryPage.class).putExtra("channel_id", "##1")).setup().get();
        ((EditText) page.findViewById(R.id.textfield)).setText("hello drivers");
        page.findViewById(R.id.action_btn).performClick();

        waitFor("stored on the server", () -> server.messages("##1").size() == 1);
        long serverTime = server.messages("##1").get(0).get("time").getAsLong();
        MessageDbManager db = new MessageDbManager(page);
        String msgId = server.messages("##1").get(0).get("msg_id").getAsString();
        waitFor("sent", () -> db.getItem(msgId).messageStatus == Message.STATUS_SENT);
        BaseMessage message = db.getItem(msgId);
        assertEquals(serverTime, message.time);
        assertEquals("hello drivers", message.messageData);
    }
}
