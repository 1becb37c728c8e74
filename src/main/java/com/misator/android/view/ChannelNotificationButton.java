package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.misator.android.Conf;

import mobi.zeeya.android.R;

/**
 * Turns the notifications of one channel on and off.
 */
public class ChannelNotificationButton extends Button implements View.OnClickListener {
    protected String channelId;

    public ChannelNotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        updateView();
    }

    @Override
    public void onClick(View v) {
        Conf.setChannelNotificationEnabled(channelId, !Conf.isChannelNotificationEnabled(channelId));
        updateView();
    }

    protected void updateView() {
        setText(Conf.isChannelNotificationEnabled(channelId) ? R.string.notifications_on : R.string.notifications_off);
    }
}
