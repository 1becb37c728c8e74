package com.misator.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

class ListenMultiChannelAdapter$ViewHolder {
    TextView channelName;
    ImageView followImage;

    ListenMultiChannelAdapter$ViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
