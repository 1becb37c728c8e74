package com.misator.android.page;

import com.misator.android.view.ActionButton;

/**
 * The talk button starts or stops a recording.
 */
class HistoryPage$5 implements ActionButton.OnTalkListener {
    final HistoryPage page;

    HistoryPage$5(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onTalk() {
        page.toggleRecording();
    }
}
