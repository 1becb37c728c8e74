/*
 * A MainButton subclass that sets its own icon and volume label and registers itself as its click
 * listener. On each click, it asks the audio service to show the system volume control for the
 * music stream.
 */
package com.misator.android.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;

import mobi.zeeya.android.R;

public class VolumeAdjustButton extends MainButton implements View.OnClickListener {
    public VolumeAdjustButton(Context context) {
        super(context);
    }

    public VolumeAdjustButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // Registers this object as the listener through the superclass method, after the
        // superclass has set up its own listeners.
        super.setOnClickListener(this);
    }

    @Override
    protected void updateView() {
        iconView.setImageResource(R.drawable.ic_mainbtn_volume_adjust);
        labelView.setText(R.string.volume);
    }

    @Override
    public void onClick(View v) {
        AudioManager audioManager = (AudioManager)getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_SAME leaves the STREAM_MUSIC level unchanged. FLAG_SHOW_UI makes the system show
        // its volume panel, where the user then changes the level.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
