/*
 * Fills a StickerSetAdapter.ViewHolder by finding its thumbnail, name and publisher views by id in
 * an item row, each of them required. reset sets all three fields back to null, so the holder
 * drops the row's views.
 */
package com.misator.android.adapter;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class StickerSetAdapter$ViewHolder$$ViewInjector {

  public static void inject(final ButterKnife.Finder finder, final StickerSetAdapter.ViewHolder target, Object source) {
    target.thumbnail = (android.widget.ImageView) finder.findRequiredView(source, R.id.stickerset_thumbnail, "field 'thumbnail'");

    target.name = (android.widget.TextView) finder.findRequiredView(source, R.id.stickerset_name, "field 'name'");

    target.publisher = (android.widget.TextView) finder.findRequiredView(source, R.id.stickerset_publisher, "field 'publisher'");
  }

  public static void reset(final StickerSetAdapter.ViewHolder target) {

    target.thumbnail = null;
    target.name = null;
    target.publisher = null;
  }


}
