/*
 * Builds the launcher layout in initViews from ChannelDbManager. It calls initViews again whenever
 * "wt.CHANNELS_UPDATED" arrives, so the public channel pager and the listen list reflect the newly
 * saved channels. The receiver lives from onCreate to onDestroy, so updates are applied even while
 * another page is in front. Tapping a public channel opens HistoryPage for it.
 */
package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.misator.android.adapter.ListenMultiChannelAdapter;
import com.misator.android.adapter.PublicChannelAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.view.StatusBarView;

import mobi.zeeya.android.R;

/**
 * The launcher page: status bar, talk channel spinner, the public channels in pages of six (a tap
 * opens the channel's chat), the listen list and the volume button. It is rebuilt when the server's
 * channel list arrives ("wt.CHANNELS_UPDATED").
 */
public class MainPage extends BasePage {
    protected static String TAG = "MainPage";

    protected StatusBarView statusBarView;

    protected BroadcastReceiver channelsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // initViews calls setContentView again, replacing every view and the statusBarView
            // field, so the status update below reaches the new bar.
            initViews();
            statusBarView.updateStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        initViews();
        broadcastManager.registerReceiver(channelsReceiver, new IntentFilter("wt.CHANNELS_UPDATED"));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(channelsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
        // Refreshed on every return to the page, not only when channels change.
        statusBarView.updateStatus();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.page_main);
        statusBarView = (StatusBarView) findViewById(R.id.statusbar);
        statusBarView.setPageTitle("Main", getString(R.string.app_name));

        // Counted once per build and captured by the adapter; a changed list needs another
        // initViews call.
        final int channelCount = new ChannelDbManager(this).getChannels(ChannelItem.TYPE_TALK_PUBLIC).size();
        ViewPager pager = (ViewPager) findViewById(R.id.public_channels);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // This is the ceiling of count / 6: 13 channels give (13 + 5) / 6 = 3 pages, 12
                // give 2, and none give 0.
                return (channelCount + 5) / 6;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GridView grid = (GridView) getLayoutInflater().inflate(R.layout.view_channel_group_grid, container, false);
                grid.setAdapter(new PublicChannelAdapter(MainPage.this, position));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                        // The tapped cell's tag carries its channel id.
                        openChannel((String) view.getTag());
                    }
                });
                container.addView(grid);
                // The grid itself is returned as the page key and matched by identity in
                // isViewFromObject.
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        ((ListView) findViewById(R.id.listen_list)).setAdapter(new ListenMultiChannelAdapter(this));
    }

    protected void openChannel(String channelId) {
        Intent intent = new Intent(this, HistoryPage.class);
        intent.putExtra("channel_id", channelId);
        startActivity(intent);
    }
}
