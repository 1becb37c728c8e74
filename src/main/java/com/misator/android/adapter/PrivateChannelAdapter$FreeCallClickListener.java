package com.misator.android.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * Starts a free call to the member on the view's tag.
 */
class PrivateChannelAdapter$FreeCallClickListener implements View.OnClickListener {
    final PrivateChannelAdapter adapter;

    PrivateChannelAdapter$FreeCallClickListener(PrivateChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("wt.CALLING_NEW_CALL");
        intent.putExtras((Bundle) v.getTag());
        LocalBroadcastManager.getInstance(adapter.activity).sendBroadcast(intent);
    }
}
