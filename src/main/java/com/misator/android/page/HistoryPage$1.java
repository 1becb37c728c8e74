package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misator.android.Me;
import com.misator.android.message.Message;
import com.misator.android.message.StreamingAudioMessage;

/**
 * Receiver for "wt.MESSAGE_UPDATED". It reloads the list and marks the channel read.
 */
class HistoryPage$1 extends BroadcastReceiver {
    final HistoryPage page;

    HistoryPage$1(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Runnable run = null;
        boolean up = false;
        // Scroll state is read only after the first load; until then the reload does not scroll.
        if (page.historyLoaded)
            up = page.messageListView.isScrolledToBottom();
        String e;
        try {
            // An intent without extras gives a null event but still reloads.
            e = intent.getExtras().getString("event");
        } catch (NullPointerException x) {
            x.printStackTrace();
            e = null;
        }
        if ("message_receive".equals(e)) {
            String msg_type = intent.getStringExtra("msg_type");
            // auto-play a new audio message from someone else in a streaming channel
            if (page.channelId.contains("##") && up && msg_type.equals(Message.TYPE_STREAMING_AUDIO) &&
                    StreamingAudioMessage.activeMessages.isEmpty() &&
                    !Me.getMemberId().equals(intent.getStringExtra("member_id"))) {
                run = new HistoryPage$1$1(this, intent);
            }
        }
        // Scrolls only if the list was at the bottom, so reading older messages is not
        // interrupted.
        page.loadMessages(up, run);
        page.broadcastManager.sendBroadcast(page.readAllIntent);
    }
}
