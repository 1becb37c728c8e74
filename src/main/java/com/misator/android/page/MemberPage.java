/*
 * Fills PrivateChannelAdapter with the channel's members and reloads it on three triggers: a
 * "wt.MEMBER_LIST_UPDATED" broadcast for this channel, a new search keyword, and an idle scroll at
 * the last row, which first advances the adapter's page. onCreate asks for the list by
 * broadcasting "wt.TALK_MEMBER_LIST_REQUEST", and the same receiver also shows or pops the profile
 * fragment. openChat saves the p2p channel before opening HistoryPage on it.
 */
package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.misator.android.adapter.PrivateChannelAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.fragment.MemberProfileFragment;
import com.misator.android.item.MemberItem;
import com.whereteam.library.IntentFilterBuilder;

import mobi.zeeya.android.R;

/**
 * The members of a channel ("channel_id") as the server lists them, searchable by keyword and
 * paged as the list is scrolled to its end. A thumbnail shows the member's profile over the list;
 * a row opens the p2p chat.
 */
public class MemberPage extends BasePage {
    protected static String TAG = "MemberPage";

    protected String channelId;
    protected PrivateChannelAdapter adapter;

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("wt.MEMBER_LIST_UPDATED".equals(action)) {
                // Member list updates are broadcast for any channel, so only this page's channel
                // reloads.
                if (channelId.equals(intent.getStringExtra("channel_id"))) reloadMembers();
            } else if ("wt.SHOW_MEMBER_PROFILE_FRAGMENT".equals(action)) {
                showProfile(intent.getExtras());
            } else {
                // Only "wt.PAGE_HIDE_FRAGMENT" reaches this branch; popping the back stack removes
                // the profile that showProfile added.
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        setContentView(R.layout.page_member);
        channelId = getIntent().getStringExtra("channel_id");

        adapter = new PrivateChannelAdapter(this, channelId);
        ListView list = (ListView) findViewById(R.id.member_list);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // With an empty list both sides are -1, so an idle scroll still advances the page.
                if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == adapter.getCount() - 1) {
                    adapter.nextPage();
                    reloadMembers();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        ((EditText) findViewById(R.id.member_keyword)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reloads the list, even one that only changes the surrounding spaces
                // and so leaves the trimmed keyword the same.
                adapter.setKeyword(s.toString().trim());
                reloadMembers();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Registered before the request below is sent, so the reply cannot arrive unheard.
        broadcastManager.registerReceiver(receiver, new IntentFilterBuilder()
                .addAction("wt.MEMBER_LIST_UPDATED")
                .addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT")
                .addAction("wt.PAGE_HIDE_FRAGMENT")
                .build());
        broadcastManager.sendBroadcast(new Intent("wt.TALK_MEMBER_LIST_REQUEST").putExtra("channel_id", channelId));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }

    protected void reloadMembers() {
        adapter.loadMembers();
        adapter.notifyDataSetChanged();
    }

    protected void showProfile(Bundle args) {
        MemberProfileFragment fragment = new MemberProfileFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.full_fragment_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Opens the p2p chat with a listed member.
     */
    public void openChat(String memberId) {
        String name = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every loaded row is checked; if none matches, the name stays empty.
            if (adapter.getMember(i).id.equals(memberId)) name = adapter.getMember(i).name;
        }
        // MemberItem derives the p2p channel id from the member id.
        String p2pChannelId = MemberItem.getChannelId(memberId);
        // Stored before HistoryPage opens and named after the member, so the chat has a channel
        // row.
        new ChannelDbManager(this).saveChannel(p2pChannelId, name);
        Intent intent = new Intent(this, HistoryPage.class);
        intent.putExtra("channel_id", p2pChannelId);
        startActivity(intent);
    }
}
