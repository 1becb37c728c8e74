package com.misator.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

class PrivateChannelAdapter$ViewHolder {
    TextView nameView;
    TextView positionView;
    ImageView thumbnailView;
    TextView freeCallButton;

    PrivateChannelAdapter$ViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
