/*
 * Binds the sticker grid and set bar fields of StickerFragment from the view hierarchy given as
 * source, using findRequiredView with a message naming each field; reset sets both fields back to
 * null.
 */
package com.misator.android.fragment;

import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.ButterKnife.Finder;

import mobi.zeeya.android.R;

public class StickerFragment$$ViewInjector {
  public static void inject(Finder finder, final StickerFragment target, Object source) {
    target.stickerGrid = ((GridView) finder.findRequiredView(source, R.id.sticker_grid, "field 'stickerGrid'"));
    target.stickerSetBar = ((LinearLayout) finder.findRequiredView(source, R.id.stickerset_bar, "field 'stickerSetBar'"));
  }

  public static void reset(StickerFragment target) {
    target.stickerGrid = null;
    target.stickerSetBar = null;
  }
}
