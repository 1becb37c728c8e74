/*
 * Fills a StickerAdapter.ViewHolder with its required thumbnail image found by id. reset sets that
 * field back to null.
 */
package com.misator.android.adapter;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class StickerAdapter$ViewHolder$$ViewInjector {

  public static void inject(final ButterKnife.Finder finder, final StickerAdapter.ViewHolder target, Object source) {
    target.stickerThumbnail = (android.widget.ImageView) finder.findRequiredView(source, R.id.sticker_thumbnail, "field 'stickerThumbnail'");
  }

  public static void reset(final StickerAdapter.ViewHolder target) {

    target.stickerThumbnail = null;
  }


}
