/*
 * Binds the single channelSpinner field of a ZeeyaChannelSpinnerView by resource id, and reset
 * sets that field back to null.
 */
package com.misator.android.view;

import android.widget.Spinner;

import butterknife.ButterKnife.Finder;

import mobi.zeeya.android.R;

public class ZeeyaChannelSpinnerView$$ViewInjector {
  public static void inject(Finder finder, ZeeyaChannelSpinnerView target, Object source) {
    // findRequiredView fails with a message naming the field if the id is not found.
    target.channelSpinner = (Spinner) finder.findRequiredView(source, R.id.channel_spinner, "field 'channelSpinner'");
  }

  public static void reset(ZeeyaChannelSpinnerView target) {
    target.channelSpinner = null;
  }
}
