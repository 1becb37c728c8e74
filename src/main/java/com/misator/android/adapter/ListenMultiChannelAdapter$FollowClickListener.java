package com.misator.android.adapter;

import android.view.View;

import com.misator.android.item.ChannelItem;

/**
 * Toggles following the channel on the icon's tag, stores it and re-sorts the list.
 */
class ListenMultiChannelAdapter$FollowClickListener implements View.OnClickListener {
    final ListenMultiChannelAdapter adapter;

    ListenMultiChannelAdapter$FollowClickListener(ListenMultiChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ChannelItem channel = (ChannelItem) v.getTag();
        adapter.channelDb.setFollow(channel.id, !channel.follow);
        adapter.loadChannels();
        adapter.notifyDataSetChanged();
    }
}
