package com.misator.android.adapter;

import com.misator.android.item.ChannelItem;

import java.util.Comparator;

/**
 * Followed channels first; the sort is stable, so each group keeps its order.
 */
class ListenMultiChannelAdapter$SortByListenComparator implements Comparator<ChannelItem> {
    final ListenMultiChannelAdapter adapter;

    ListenMultiChannelAdapter$SortByListenComparator(ListenMultiChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(ChannelItem a, ChannelItem b) {
        return Boolean.compare(b.follow, a.follow);
    }
}
