/*
 * Binds six views from a source to StickerSetDetailPage's fields and clears them again. Butter
 * Knife calls inject and reset.
 */
package com.misator.android.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

// Generated code from Butter Knife. Do not modify!
public class StickerSetDetailPage$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these ids fails injection rather than
   * leaving a null field. Each view is cast to its field's type, so each id must name a widget of
   * that type.
   */
  public static void inject(ButterKnife.Finder finder, final com.misator.android.page.StickerSetDetailPage target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stickerdetail_name, "field 'stickerName'");
    target.nameView = (TextView) view;
    view = finder.findRequiredView(source, R.id.stickerdetail_publisher, "field 'StickerPublisher'");
    target.publisherView = (TextView) view;
    view = finder.findRequiredView(source, R.id.stickerdetail_thumbnail, "field 'stickerThumbnail'");
    target.thumbnailView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.sticketdetail_preview, "field 'stickerPreview'");
    target.previewView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.stickerdetail_downlaod_btn, "field 'stickerDownloadButton'");
    target.downloadButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.stickerdetail_progressbar, "field 'progressbar'");
    target.progressBar = (ProgressBar) view;
  }

  /**
   * Nulls all six fields so the page no longer holds the views.
   */
  public static void reset(com.misator.android.page.StickerSetDetailPage target) {
    target.nameView = null;
    target.publisherView = null;
    target.thumbnailView = null;
    target.previewView = null;
    target.downloadButton = null;
    target.progressBar = null;
  }
}
