package com.misator.android.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

class StickerAdapter$ViewHolder {
    ImageView stickerThumbnail;

    StickerAdapter$ViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
