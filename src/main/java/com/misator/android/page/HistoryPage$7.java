package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misator.android.message.Message;
import com.misator.android.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles fragment and sticker broadcasts, registered only between onResume and onPause.
 */
class HistoryPage$7 extends BroadcastReceiver {
    final HistoryPage page;

    HistoryPage$7(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        switch (intent.getAction()) {
            case "wt.PAGE_HIDE_FRAGMENT":
                page.dismissFragment();
                break;
            case "wt.SHOW_MEMBER_PROFILE_FRAGMENT":
                String memberId = intent.getStringExtra("member_id");
                String memberName = intent.getStringExtra("member_name");
                // Without the extra, the chat button is shown.
                boolean noChatButton =
                        intent.getBooleanExtra("no_chat_button", false);
                page.showMemberProfile(memberId, memberName, noChatButton);
                break;
            case "wt.STICKER_SELECT":
                String stickerId = intent.getStringExtra("sticker_id");
                // The sticker is sent as JSON text, e.g. {"sticker_id":"s1"}. If put fails, "{}"
                // is sent.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("sticker_id", stickerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Packet packet = Packet.packingUp(page.app, Message.TYPE_STICKER,
                        jo.toString(), page.channelId);
                page.sendPacket(packet);
                // The sticker fragment closes after the packet is stored.
                page.dismissFragment();
                break;
            default:
                break;
        }
    }
}
