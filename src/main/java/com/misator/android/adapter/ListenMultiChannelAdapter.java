/*
 * Shows the public talk channels from the channel database as rows with a title and a follow icon,
 * followed channels first. loadChannels reads and sorts the list, and getView binds each row
 * through a ButterKnife ViewHolder. A tap on the icon goes to FollowClickListener, which writes
 * the toggled flag to the database, calls loadChannels again and then notifyDataSetChanged, so the
 * row moves to its new group. The adapter, its listeners and its rows share the channels list and
 * channelDb.
 */
package com.misator.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.zeeya.android.R;

/**
 * Lists channels from ChannelDbManager.getChannels(TYPE_TALK_PUBLIC), sorted by SortByListenComparator. Row ids
 * are channel numbers, not positions.
 */
public class ListenMultiChannelAdapter extends BaseAdapter {

    protected Context context;

    /**
     * Replaced, not changed in place, on each loadChannels; positions in getView index into it.
     */
    protected List<ChannelItem> channels;

    protected ChannelDbManager channelDb;

    public ListenMultiChannelAdapter(Context context) {
        this.context = context;
        channelDb = new ChannelDbManager(context);
        // Must run before the list asks for getCount, or channels is still null.
        loadChannels();
    }

    public void loadChannels() {
        channels = channelDb.getChannels(ChannelItem.TYPE_TALK_PUBLIC);

        // Re-sorting on every load keeps followed channels at the top after a follow toggle.
        Collections.sort(channels, new SortByListenComparator());
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    public ChannelItem getChannel(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getChannel(i).getNumber();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null) {
            // A recycled row already carries its holder in its tag, so no new inflate or view
            // lookup is needed.
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_listen_multi_channel, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        ChannelItem channel = getChannel(i);
        holder.channelName.setText(channel.title);

        setFollowIcon(holder.followImage, channel.follow);
        // The listener reads the channel back from this tag, so the click acts on the channel now
        // bound and not on one the recycled row showed before.
        holder.followImage.setTag(channel);
        holder.followImage.setOnClickListener(new FollowClickListener(this));
        return view;
    }

    protected void setFollowIcon(ImageView imageView, boolean follow) {
        if (follow) {
            imageView.setImageResource(R.drawable.ic_follow_on);
        } else {
            imageView.setImageResource(R.drawable.ic_follow_off);
        }
    }

    static class ViewHolder {
        TextView channelName;
        ImageView followImage;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Toggles following the channel on the icon's tag, stores it and re-sorts the list.
     */
    static class FollowClickListener implements View.OnClickListener {
        final ListenMultiChannelAdapter adapter;

        FollowClickListener(ListenMultiChannelAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            ChannelItem channel = (ChannelItem) v.getTag();
            // Writes the flag by channel id, negated from the in-memory item, then reloads rather
            // than editing the item, so the list matches the database.
            adapter.channelDb.setFollow(channel.id, !channel.follow);
            adapter.loadChannels();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Followed channels first; the sort is stable, so each group keeps its order.
     */
    static class SortByListenComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem a, ChannelItem b) {
            // The arguments are swapped so true sorts before false. For example, with a followed
            // and b not, Boolean.compare(false, true) is -1, so a comes first.
            return Boolean.compare(b.follow, a.follow);
        }
    }
}
