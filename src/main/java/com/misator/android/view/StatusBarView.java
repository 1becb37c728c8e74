/*
 * A status strip that inflates its own layout and binds its child views through ButterKnife. It
 * shows the user id, the GPS-sharing state, an online count and a prefixed page title. While
 * attached to a window, it listens for two local broadcasts about joining a talk channel and uses
 * them to show or hide a progress bar and reset the count. The online flag set by showOnline
 * decides whether the count comes back once the progress bar is hidden.
 */
package com.misator.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.misator.android.Conf;

import mobi.zeeya.android.R;

public class StatusBarView extends LinearLayout {
    protected TextView userIdView;
    protected TextView shareGpsView;
    protected TextView onlineCountView;
    protected TextView pageTitlePrefixView;
    protected TextView pageTitleView;
    protected ProgressBar indeterminateProgressbar;

    /**
     * Set only by showOnline. It lets setProgressBarIndeterminateVisibility restore the count view
     * after hiding the progress bar.
     */
    protected boolean online = false;
    protected IntentFilter intentFilter;
    protected BroadcastReceiver joinChannelReceiver;

    /**
     * This constructor neither inflates the layout nor binds views, so every view field stays
     * null. Only the AttributeSet constructor leaves the setters usable.
     */
    public StatusBarView(Context context) {
        super(context);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children become children of this LinearLayout.
        // initViews has to run after this line because binding searches for the ids among those
        // children.
        inflater.inflate(R.layout.view_statusbar, this, true);
        initViews();
    }

    /**
     * Reads the user id and the GPS flag from Conf on every call. The GPS text is still set even
     * though initViews hides that view.
     */
    public void updateStatus() {
        userIdView.setText(Conf.getUserId());
        if (Conf.isShareGps()) {
            shareGpsView.setText(R.string.on);
        } else {
            shareGpsView.setText(R.string.off);
        }
    }
    public void setOnlineCount(int count) {
        // For example, a count of 12 is shown as the text "12".
        onlineCountView.setText(String.valueOf(count));
    }

    public void setPageTitle(String prefix, String title) {
        // For example, prefix "Channel" and title "News" produce "Channel:" and "News". A null
        // prefix shows as "null:".
        pageTitlePrefixView.setText(prefix + ":");
        pageTitleView.setText(title);
    }

    public void showOnline() {
        setOnlineCount(0);
        online = true;
        onlineCountView.setVisibility(VISIBLE);
    }

    /* --------------------------------------------------------------------- */
    /* utilities                                                             */
    /* --------------------------------------------------------------------- */

    protected void initViews() {
        // Fills the view fields from this view's children. It must come before the next two lines,
        // which dereference shareGpsView.
        ButterKnife.inject(this);
        // The GPS value and its label are made INVISIBLE rather than GONE, so they keep their
        // space in the layout.
        shareGpsView.setVisibility(INVISIBLE);
        findViewById(R.id.gps_status_label).setVisibility(INVISIBLE);
    }

    /* --------------------------------------------------------------------- */
    /* broadcast receiver                                                    */
    /* --------------------------------------------------------------------- */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new filter and receiver are created on each attach. onDetachedFromWindow unregisters
        // this same receiver instance, which keeps every attach/detach pair balanced.
        intentFilter = new IntentFilter();
        intentFilter.addAction("wt.JOIN_TALK_CHANNEL");
        intentFilter.addAction("wt.JOIN_TALK_CHANNEL_RPL");

        joinChannelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("wt.JOIN_TALK_CHANNEL")) {
                    // Shows the progress bar directly, without hiding the count view the way
                    // setProgressBarIndeterminateVisibility(true) would.
                    indeterminateProgressbar.setVisibility(VISIBLE);
                    setOnlineCount(0);
                } else if(action.equals("wt.JOIN_TALK_CHANNEL_RPL")){
                    // The reply hides the progress bar. The count becomes visible again only if
                    // showOnline has run.
                    setProgressBarIndeterminateVisibility(false);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(joinChannelReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the receiver from the most recent attach, so no broadcasts reach a detached
        // view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(joinChannelReceiver);
    }

    /**
     * Showing hides the count with GONE. Hiding brings the count back only when online is true;
     * otherwise the count keeps whatever visibility it had.
     */
    protected void setProgressBarIndeterminateVisibility(boolean show) {
        if (show) {
            onlineCountView.setVisibility(GONE);
            indeterminateProgressbar.setVisibility(VISIBLE);
        } else {
            indeterminateProgressbar.setVisibility(GONE);
            if (online) {
                onlineCountView.setVisibility(VISIBLE);
            }
        }
    }
}
