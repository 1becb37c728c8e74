package com.misator.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

class StickerSetAdapter$ViewHolder {
    ImageView thumbnail;
    TextView name;
    TextView publisher;

    StickerSetAdapter$ViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
