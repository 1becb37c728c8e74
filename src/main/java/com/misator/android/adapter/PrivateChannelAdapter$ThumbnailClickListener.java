package com.misator.android.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * Asks the page to show the profile of the member on the view's tag.
 */
class PrivateChannelAdapter$ThumbnailClickListener implements View.OnClickListener {
    final PrivateChannelAdapter adapter;

    PrivateChannelAdapter$ThumbnailClickListener(PrivateChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
        intent.putExtras((Bundle) v.getTag());
        LocalBroadcastManager.getInstance(adapter.activity).sendBroadcast(intent);
    }
}
