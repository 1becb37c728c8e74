/*
 * Binds TimerFragment.timerView to the TextView with id timer in source, and reset sets it back to
 * null.
 */
package com.misator.android.fragment;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import mobi.zeeya.android.R;

public class TimerFragment$$ViewInjector {
  public static void inject(Finder finder, final TimerFragment target, Object source) {
    target.timerView = ((TextView) finder.findRequiredView(source, R.id.timer, "field 'timer'"));
  }

  public static void reset(TimerFragment target) {
    target.timerView = null;
  }
}
