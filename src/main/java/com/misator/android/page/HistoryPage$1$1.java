package com.misator.android.page;

import android.content.Intent;

class HistoryPage$1$1 implements Runnable {
    final HistoryPage$1 outer;
    final Intent intent;

    HistoryPage$1$1(HistoryPage$1 outer, Intent intent) {
        this.outer = outer;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The message id goes in the action name. For example, msg_id "42" gives
        // "wt.AUDIO_MESSAGE_PLAY_42".
        Intent i = new Intent("wt.AUDIO_MESSAGE_PLAY_" + intent.getStringExtra("msg_id"));
        outer.page.broadcastManager.sendBroadcast(i);
    }
}
