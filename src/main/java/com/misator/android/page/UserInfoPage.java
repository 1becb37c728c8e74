package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.misator.android.fragment.MemberProfileFragment;

import mobi.zeeya.android.R;

/**
 * The profile of one member ("user_id"); it closes when the profile asks to be hidden.
 */
public class UserInfoPage extends BasePage {
    protected static String TAG = "UserInfoPage";

    protected BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        setContentView(R.layout.page_user_info);

        Bundle args = new Bundle();
        args.putString("member_id", getIntent().getStringExtra("user_id"));
        args.putString("member_name", "");
        MemberProfileFragment fragment = new MemberProfileFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.full_fragment_container, fragment).commit();
        broadcastManager.registerReceiver(hideReceiver, new IntentFilter("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(hideReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }
}
