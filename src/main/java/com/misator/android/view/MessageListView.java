package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The chat list. It reports when the user scrolls up to its first row.
 */
public class MessageListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnScrollUpListener {
        void onScrollUp();
    }

    protected OnScrollUpListener scrollUpListener;
    protected boolean userScrolling;

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnScrollUpListener(OnScrollUpListener listener) {
        scrollUpListener = listener;
    }

    /**
     * True when the last row is in view (or the list is empty).
     */
    public boolean isScrolledToBottom() {
        return getCount() == 0 || getLastVisiblePosition() >= getCount() - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        userScrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrolling && firstVisibleItem == 0 && scrollUpListener != null) {
            userScrolling = false;
            scrollUpListener.onScrollUp();
        }
    }
}
