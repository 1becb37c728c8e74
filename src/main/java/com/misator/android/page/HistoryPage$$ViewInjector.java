/*
 * Binds HistoryPage's views through a ButterKnife Finder: inject looks up each view by id in
 * source, casts it and stores it in the matching HistoryPage field, and reset sets the same fields
 * back to null. HistoryPage.initViews calls ButterKnife.inject after setContentView, so the layout
 * must already hold these ids.
 */
package com.misator.android.page;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.ButterKnife.Finder;

import com.misator.android.view.ActionButton;
import com.misator.android.view.MessageListView;
import com.misator.android.view.StatusBarView;

import mobi.zeeya.android.R;

public class HistoryPage$$ViewInjector {
  public static void inject(Finder finder, HistoryPage target, Object source) {
    // findRequiredView fails with the given "field '...'" description when the id is absent, so
    // each of these seven ids must exist in the inflated layout.
    target.statusBarView = (StatusBarView) finder.findRequiredView(source, R.id.statusbar, "field 'statusBarView'");
    target.inputBar = finder.findRequiredView(source, R.id.inputbar, "field 'inputBar'");
    target.messageAddonButton = (ImageButton) finder.findRequiredView(source, R.id.message_addon_btn, "field 'messageAddonButton'");
    target.messageStickerButton = (ImageButton) finder.findRequiredView(source, R.id.message_sticker_btn, "field 'messageStickerButton'");
    target.textField = (EditText) finder.findRequiredView(source, R.id.textfield, "field 'textField'");
    target.actionButton = (ActionButton) finder.findRequiredView(source, R.id.action_btn, "field 'actionButton'");
    target.messageListView = (MessageListView) finder.findRequiredView(source, R.id.message_list, "field 'messageListView'");
    // The volume slider is optional: findOptionalView leaves the field null when the layout has no
    // such id, and HistoryPage checks for null before using it.
    target.volumeSeekBar = (SeekBar) finder.findOptionalView(source, R.id.volume_seekbar);
  }

  /**
   * Clears exactly the eight fields inject sets, so the page stops holding references to the
   * views.
   */
  public static void reset(HistoryPage target) {
    target.statusBarView = null;
    target.inputBar = null;
    target.messageAddonButton = null;
    target.messageStickerButton = null;
    target.textField = null;
    target.actionButton = null;
    target.messageListView = null;
    target.volumeSeekBar = null;
  }
}
