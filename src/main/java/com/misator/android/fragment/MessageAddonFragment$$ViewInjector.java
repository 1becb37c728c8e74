/*
 * Binds MessageAddonFragment's five button fields to the views with matching ids inside source,
 * and can clear them again.
 */
package com.misator.android.fragment;

import android.widget.Button;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class MessageAddonFragment$$ViewInjector {
    /**
     * Each lookup is required: a missing id raises an error naming the quoted field, so the layout
     * must contain all five buttons.
     */
    public static void inject(ButterKnife.Finder finder, final MessageAddonFragment target, Object source) {
        target.fileButton = (Button) finder.findRequiredView(source, R.id.addon_file, "field 'fileButton'");
        target.imageButton = (Button) finder.findRequiredView(source, R.id.addon_image, "field 'imageButton'");
        target.cameraButton = (Button) finder.findRequiredView(source, R.id.addon_camera, "field 'cameraButton'");
        target.locationButton = (Button) finder.findRequiredView(source, R.id.addon_location, "field 'locationButton'");
        target.videoButton = (Button) finder.findRequiredView(source, R.id.addon_video, "field 'videoButton'");
    }

    /**
     * Sets every field to null so the fragment drops its references to the views.
     */
    public static void reset(MessageAddonFragment target) {
        target.fileButton = null;
        target.imageButton = null;
        target.cameraButton = null;
        target.locationButton = null;
        target.videoButton = null;
    }
}
