package com.misator.android.page;

import android.util.Log;

class HistoryPage$10$1 implements Runnable {
    final HistoryPage$10 outer;

    HistoryPage$10$1(HistoryPage$10 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Log.v(HistoryPage.TAG, "message loaded");
        // The first load attaches the adapter and later loads only notify it. loadChannel clears
        // both, so a channel switch attaches a new one.
        if (null == outer.page.messageListView.getAdapter())
            outer.page.messageListView.setAdapter(
                    outer.page.messageAdapter);
        else
            outer.page.messageAdapter.notifyDataSetChanged();

        // scroll to bottom
        if (outer.scrollToBottom) outer.page.messageListView.postDelayed(
                new HistoryPage$10$1$1(this), 150L);
    }
}
