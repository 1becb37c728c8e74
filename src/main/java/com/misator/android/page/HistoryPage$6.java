package com.misator.android.page;

import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * Applies every seek bar change to the music stream volume, including setProgress from onResume.
 */
class HistoryPage$6 implements SeekBar.OnSeekBarChangeListener {
    final HistoryPage page;

    HistoryPage$6(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar,
                                  int progress,
                                  boolean fromUser) {
        // With volumeUnmuted each change plays a sound; otherwise the change is silent.
        if (page.volumeUnmuted) {
            page.audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, progress,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            page.audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
