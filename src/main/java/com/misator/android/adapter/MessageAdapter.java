package com.misator.android.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.misator.android.Me;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;

import java.util.List;

/**
 * The chat rows of one channel: the newest messages up to a limit that grows as the user scrolls
 * up. reload() may run in the background; the new rows show from the next notifyDataSetChanged.
 */
public class MessageAdapter extends BaseAdapter {
    protected static final int PAGE_SIZE = 30;

    protected final String channelId;
    protected final MessageDbManager dbManager;
    protected int limit = PAGE_SIZE;
    protected List<Message> messages;
    protected View[] views;
    protected volatile List<Message> reloaded;

    public MessageAdapter(HistoryPage page, String channelId) {
        this.channelId = channelId;
        dbManager = new MessageDbManager(page);
        setMessages(dbManager.getMessageInChannel(channelId, limit));

        // A failed message the user deletes leaves the "fail" list.
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("fail".equals(intent.getStringExtra("list")) && channelId.equals(intent.getStringExtra("channel_id"))) {
                    dbManager.deleteMessage(intent.getStringExtra("msg_id"));
                    reload();
                    notifyDataSetChanged();
                }
            }
        }, new IntentFilter(Me.HID_MESSAGEPAGE));
    }

    public void reload() {
        reloaded = dbManager.getMessageInChannel(channelId, limit);
    }

    /**
     * Takes in older messages on the next reload.
     */
    public void loadOlder() {
        limit += PAGE_SIZE;
    }

    @Override
    public void notifyDataSetChanged() {
        if (reloaded != null) {
            setMessages(reloaded);
            reloaded = null;
        }
        super.notifyDataSetChanged();
    }

    protected void setMessages(List<Message> list) {
        messages = list;
        views = new View[list.size()];
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows are not recycled: each row's view is built once per load, since building it registers
     * the row's receivers.
     */
    @Override
    public int getItemViewType(int i) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (views[i] == null) {
            views[i] = messages.get(i).createView();
        }
        return views[i];
    }
}
