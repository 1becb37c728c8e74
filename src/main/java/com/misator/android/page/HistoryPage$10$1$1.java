package com.misator.android.page;

class HistoryPage$10$1$1 implements Runnable {
    final HistoryPage$10$1 outer;

    HistoryPage$10$1$1(HistoryPage$10$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Selects the last row. With an empty adapter the index is -1.
        outer.outer.page.messageListView.setSelection(
                outer.outer.page.messageAdapter.getCount() - 1);
    }
}
