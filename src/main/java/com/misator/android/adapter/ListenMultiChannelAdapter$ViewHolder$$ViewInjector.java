/*
 * Fills a ListenMultiChannelAdapter.ViewHolder by looking up its title text and follow icon in a
 * row view by id; a missing view is an error, not a null. reset clears both fields, so the holder
 * stops holding the row's views.
 */
package com.misator.android.adapter;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class ListenMultiChannelAdapter$ViewHolder$$ViewInjector {

  public static void inject(final ButterKnife.Finder finder, final ListenMultiChannelAdapter.ViewHolder target, Object source) {
    target.channelName = (android.widget.TextView) finder.findRequiredView(source, R.id.channel_title, "field 'channelName'");

    target.followImage = (android.widget.ImageView) finder.findRequiredView(source, R.id.channel_follow, "field 'followImage'");
  }

  public static void reset(final ListenMultiChannelAdapter.ViewHolder target) {

    target.channelName = null;
    target.followImage = null;
  }


}
