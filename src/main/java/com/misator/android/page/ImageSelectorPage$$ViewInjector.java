/*
 * Binds ImageSelectorPage's preview and caption views and routes taps on the select button to
 * onSelectButtonClick; reset nulls the two view fields.
 */
package com.misator.android.page;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import mobi.zeeya.android.R;

public class ImageSelectorPage$$ViewInjector {
  public static void inject(Finder finder, final ImageSelectorPage target, Object source) {
    target.imageView = (ImageView) finder.findRequiredView(source, R.id.image_selector_preview, "field 'imageView'");
    target.captionField = (EditText) finder.findRequiredView(source, R.id.image_selector_caption, "field 'captionField'");
    View view;
    view = finder.findRequiredView(source, R.id.image_selector_select, "method 'onSelectButtonClick'");
    // DebouncingOnClickListener drops rapid repeats, so one tap gives one result.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSelectButtonClick();
      }
    });
  }

  /**
   * Only the two fields are cleared; the click listener remains on the button.
   */
  public static void reset(ImageSelectorPage target) {
    target.imageView = null;
    target.captionField = null;
  }
}
