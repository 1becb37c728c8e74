/*
 * Binds and unbinds the child views of a StatusBarView. inject looks up six views by resource id
 * in the given source and stores them in the target's fields, and reset sets the same six fields
 * back to null.
 */
package com.misator.android.view;

import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import mobi.zeeya.android.R;

public class StatusBarView$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which fails when the id is missing; the last
   * argument names the field so the error says which view was absent. Each result is cast to the
   * field's declared type.
   */
  public static void inject(Finder finder, StatusBarView target, Object source) {
    target.userIdView = (TextView) finder.findRequiredView(source, R.id.username, "field 'userIdView'");
    target.shareGpsView = (TextView) finder.findRequiredView(source, R.id.gps_status, "field 'shareGpsView'");
    target.onlineCountView = (TextView) finder.findRequiredView(source, R.id.online_count, "field 'onlineCountView'");
    target.pageTitlePrefixView = (TextView) finder.findRequiredView(source, R.id.page_title_prefix, "field 'pageTitlePrefixView'");
    target.pageTitleView = (TextView) finder.findRequiredView(source, R.id.page_title, "field 'pageTitleView'");
    target.indeterminateProgressbar = (ProgressBar) finder.findRequiredView(source, R.id.indeterminate_progressbar, "field 'indeterminateProgressbar'");
  }

  /**
   * After this runs, the StatusBarView methods that touch these fields would throw a
   * NullPointerException until inject is called again.
   */
  public static void reset(StatusBarView target) {
    target.userIdView = null;
    target.shareGpsView = null;
    target.onlineCountView = null;
    target.pageTitlePrefixView = null;
    target.pageTitleView = null;
    target.indeterminateProgressbar = null;
  }
}
