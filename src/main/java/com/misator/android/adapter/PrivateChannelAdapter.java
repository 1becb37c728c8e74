/*
 * Lists the members of one channel from the member database, optionally filtered by a keyword, as
 * rows with a name, a position, a thumbnail and a free-call button. The constructor sets the
 * offset and calls loadMembers. Afterwards the caller changes keyword or offset with setKeyword or
 * nextPage, then calls loadMembers and notifies the list itself. Each row puts the member's id and
 * name in one Bundle, shared by the thumbnail and call listeners. The listeners broadcast it
 * locally as a profile or call request.
 */
package com.misator.android.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.whereteam.library.util.Utils;
import com.misator.android.db.MemberDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.MemberPage;
import com.misator.android.view.MemberItemView;

import java.util.List;

import mobi.zeeya.android.R;

public class PrivateChannelAdapter extends BaseAdapter {

    /**
     * Step by which offset grows.
     */
    private final int pageSize = 24;
    protected FragmentActivity activity;
    private String channelId;
    /**
     * Passed as a string to getMembers. The constructor sets it to pageSize before the first load,
     * so the first query gets "24".
     */
    private int offset = 0;
    private String keyword;

    private List<MemberItem> members;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public PrivateChannelAdapter(FragmentActivity activity, String channelId) {
        this.activity = activity;
        this.channelId = channelId;
        keyword = null;

        offset = pageSize;

        imageLoader = ImageLoader.getInstance();
        displayOptions = Utils.getDisplayOptions(R.dimen.member_thumbnail);

        loadMembers();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return getMember(i);
    }

    public MemberItem getMember(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they change whenever the list reloads or the keyword changes.
        return i;
    }

    public void setKeyword(String keyword) {
        // Null is kept and an empty string becomes null, so both mean no filter. Nothing reloads
        // here; loadMembers must follow.
        if (keyword == null || !keyword.isEmpty()) {
            this.keyword = keyword;
        } else {
            this.keyword = null;
        }
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MemberItem item = getMember(i);

        ViewHolder holder;

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.item_member, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        // names come as "name (position)"
        String[] name = item.name.split(" \\(", 2);
        holder.nameView.setText(name[0]);

        if (name.length == 2) {
            holder.positionView.setText("(" + name[1]);
        } else {
            holder.positionView.setText("");
        }

        imageLoader.displayImage(item.getThumbnail(), holder.thumbnailView, displayOptions);
        // Both click listeners read this same Bundle from their view's tag when tapped.
        Bundle args = new Bundle();
        args.putString("member_id", item.id);
        args.putString("member_name", item.name);
        holder.thumbnailView.setTag(args);
        holder.thumbnailView.setOnClickListener(new ThumbnailClickListener(this));

        holder.freeCallButton.setTag(args);
        holder.freeCallButton.setOnClickListener(new FreeCallClickListener(this));

        // The row layout's root must be a MemberItemView, and the activity must be a MemberPage;
        // otherwise these casts throw.
        MemberItemView memberView = (MemberItemView) view;
        memberView.bind((MemberPage) activity, item.id);
        return view;
    }

    /**
     * Only moves the offset, for example 24 to 48; loadMembers must be called to apply it.
     */
    public void nextPage() {
        offset += pageSize;
    }

    public void loadMembers() {
        // Replaces the whole list with a new query that uses the current channel, keyword and
        // offset.
        members = new MemberDbManager(activity).getMembers(channelId, keyword, String.valueOf(offset));
    }


    static class ViewHolder {
        TextView nameView;
        TextView positionView;
        ImageView thumbnailView;
        TextView freeCallButton;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Starts a free call to the member on the view's tag.
     */
    static class FreeCallClickListener implements View.OnClickListener {
        final PrivateChannelAdapter adapter;

        FreeCallClickListener(PrivateChannelAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Sent only inside this app's process through LocalBroadcastManager, so a receiver
            // must be registered there for the call to start.
            Intent intent = new Intent("wt.CALLING_NEW_CALL");
            intent.putExtras((Bundle) v.getTag());
            LocalBroadcastManager.getInstance(adapter.activity).sendBroadcast(intent);
        }
    }

    /**
     * Asks the page to show the profile of the member on the view's tag.
     */
    static class ThumbnailClickListener implements View.OnClickListener {
        final PrivateChannelAdapter adapter;

        ThumbnailClickListener(PrivateChannelAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // The extras carry the tapped member's id and name from the row's Bundle.
            Intent intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
            intent.putExtras((Bundle) v.getTag());
            LocalBroadcastManager.getInstance(adapter.activity).sendBroadcast(intent);
        }
    }
}
