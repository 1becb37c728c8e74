/*
 * A drop-down of public talk channels. The AttributeSet constructor inflates the layout, binds the
 * spinner, and fills it with channels read from ChannelDbManager. It then preselects the channel
 * whose id matches the app's configValue. From then on, each user selection is written back to
 * configValue and to Conf under "config_value". In edit mode, only the layout is inflated.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.misator.android.Conf;
import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;

import java.util.List;

import mobi.zeeya.android.R;

public class ZeeyaChannelSpinnerView extends LinearLayout {
    protected Spinner channelSpinner;

    /**
     * This constructor neither inflates nor binds, so channelSpinner stays null.
     */
    public ZeeyaChannelSpinnerView(Context context) {
        super(context);
    }

    public ZeeyaChannelSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_zeeya_channels, this, true);
        // Edit mode skips binding and the database read, so a layout preview shows only the
        // inflated layout.
        if (!isInEditMode()) {
            ButterKnife.inject(this);
            ChannelDbManager channelDbManager = new ChannelDbManager(getContext());
            List<ChannelItem> channels = channelDbManager.getChannels(ChannelItem.TYPE_TALK_PUBLIC);
            // The adapter displays each ChannelItem using its toString text in the built-in
            // simple_list_item_1 row.
            channelSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                    channels));
            // pos tracks the list index during the loop. If the match is the third channel,
            // setSelection receives 2. If nothing matches, the spinner keeps its default
            // selection.
            int pos = 0;
            String zeeyaChannelId = ((WttApp) WttApp.getInstance()).configValue;
            // preselect the channel currently stored in the app
            for (ChannelItem channel : channels) {
                if (channel.id.equals(zeeyaChannelId)) {
                    channelSpinner.setSelection(pos);
                    break;
                }
                ++pos;
            }
            // The listener is attached only after the preselection loop has run.
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter holds ChannelItem objects, and the chosen id replaces the
                    // app-wide configValue at once and is stored for the next start.
                    ChannelItem item = (ChannelItem) parent.getItemAtPosition(position);
                    ((WttApp)WttApp.getInstance()).configValue = item.id;
                    Conf.putString("config_value", item.id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
}
