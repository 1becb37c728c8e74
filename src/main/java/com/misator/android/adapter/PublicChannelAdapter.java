/*
 * Shows one page of up to six public talk channels in a grid. num selects the page, and the
 * constructor copies that slice of the database list. Each cell carries its channel id as the view
 * tag and gets a highlighted background when the id equals the app's configValue.
 */
package com.misator.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;

import java.util.ArrayList;
import java.util.List;

import mobi.zeeya.android.R;

public class PublicChannelAdapter extends BaseAdapter {


	private final FragmentActivity activity;

	private List<ChannelItem> channels;

    public PublicChannelAdapter(FragmentActivity activity, int num) {
		this.activity = activity;


        // init channel
        List<ChannelItem> channelItems = new ChannelDbManager(activity).getChannels(ChannelItem.TYPE_TALK_PUBLIC);

        channels = new ArrayList<ChannelItem>();
        // Copies indices num*6 up to num*6+5, stopping at the list's end. For example, num 1 with
        // 9 channels takes indices 6 to 8, and a num past the end gives an empty page.
        for (int i = num * 6; i < num * 6 + 6 && i < channelItems.size(); i++) {
            channels.add(channelItems.get(i));
        }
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
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelItem channel = getChannel(position);


        // convertView is ignored and a fresh cell is inflated every time, so a highlight set on an
        // earlier cell never carries over.
        convertView = LayoutInflater.from(activity).inflate(R.layout.view_channel_group_grid_item, parent, false);

        TextView s = (TextView) convertView.findViewById(R.id.channel_title);
        s.setText(channel.title);
        // The cell's tag is the channel id string, not a holder.
        convertView.setTag(channel.id);


        WttApp app = (WttApp)WttApp.getInstance();
        // Only the channel whose id equals configValue gets the highlight drawable; all other
        // cells keep the layout's background.
        if (app.configValue.equals(channel.id)){
            convertView.setBackgroundResource(R.drawable.public_channel_adapter);
        }



        return convertView;
    }

}
