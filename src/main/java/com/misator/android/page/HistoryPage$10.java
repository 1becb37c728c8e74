package com.misator.android.page;

import android.util.Log;

import com.whereteam.library.util.Utils;
import com.misator.android.adapter.MessageAdapter;

/**
 * Builds the adapter on first use and reloads it afterwards, then updates the list on the UI
 * thread.
 */
class HistoryPage$10 implements Runnable {
    final HistoryPage page;
    final boolean scrollToBottom;
    final Runnable callback;

    HistoryPage$10(HistoryPage page, boolean scrollToBottom,
                   Runnable callback) {
        this.page = page;
        this.scrollToBottom = scrollToBottom;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.v(HistoryPage.TAG, "loading message");
        if (null == page.messageAdapter)
            page.messageAdapter = new MessageAdapter(
                    page, page.channelId);
        else
            page.messageAdapter.reload();

        page.runOnUiThread(new HistoryPage$10$1(this));

        // Set once the UI update is posted, which may be before it has run.
        if (!page.historyLoaded) page.historyLoaded = true;

        if (null != callback) {
            // The callback runs after this delay, as a separate background task.
            Utils.delay(page, 0.3D);
            page.runInBackground(callback);
        }
    }
}
