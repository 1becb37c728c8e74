package com.misator.android.page;

import com.misator.android.view.MessageListView;

/**
 * Scrolling up to the first row loads older messages.
 */
class HistoryPage$8 implements MessageListView.OnScrollUpListener {
    final HistoryPage page;

    HistoryPage$8(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onScrollUp() {
        if (page.messageAdapter == null) return;
        page.messageAdapter.loadOlder();
        page.reloadMessages(false);
    }
}
