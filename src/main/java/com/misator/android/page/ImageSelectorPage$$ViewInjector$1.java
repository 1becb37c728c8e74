package com.misator.android.page;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards select clicks. DebouncingOnClickListener drops rapid repeats, so one tap gives one
 * result.
 */
final class ImageSelectorPage$$ViewInjector$1 extends DebouncingOnClickListener {
  @Override public void doClick(View p0) {
    target.onSelectButtonClick();
  }

  ImageSelectorPage$$ViewInjector$1(ImageSelectorPage target) {
    this.target = target;
  }

  final ImageSelectorPage target;
}
