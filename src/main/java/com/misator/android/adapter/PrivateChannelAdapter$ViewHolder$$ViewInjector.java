/*
 * Fills a PrivateChannelAdapter.ViewHolder by looking up the name, position, thumbnail and
 * free-call views in a member row by id, each of them required. reset sets all four fields back to
 * null, so the holder drops the row's views.
 */
package com.misator.android.adapter;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class PrivateChannelAdapter$ViewHolder$$ViewInjector {

  public static void inject(final ButterKnife.Finder finder, final PrivateChannelAdapter.ViewHolder target, Object source) {
    target.nameView = (android.widget.TextView) finder.findRequiredView(source, R.id.member_name, "field 'nameView'");

    target.positionView = (android.widget.TextView) finder.findRequiredView(source, R.id.member_position, "field 'positionView'");

    target.thumbnailView = (android.widget.ImageView) finder.findRequiredView(source, R.id.member_thumbnail, "field 'thumbnailView'");

    // The free-call control is bound as a TextView, so the layout view only has to be a TextView
    // or one of its subclasses.
    target.freeCallButton = (android.widget.TextView) finder.findRequiredView(source, R.id.member_freecall, "field 'freeCallButton'");
  }

  public static void reset(final PrivateChannelAdapter.ViewHolder target) {

    target.nameView = null;
    target.positionView = null;
    target.thumbnailView = null;
    target.freeCallButton = null;
  }


}
