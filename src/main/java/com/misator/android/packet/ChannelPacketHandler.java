/*
 * Keeps channel data in step with the server. The channel list that comes with "authen" is saved
 * to ChannelDbManager, and a "member_list" reply is saved to MemberDbManager; each save is then
 * announced by a local broadcast so pages can reload. joinTalkChannel and requestMemberList emit
 * the requests whose replies come back through onPacket.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.WttService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.item.ChannelItem;

import org.json.JSONArray;

/**
 * My channel list (sent with the authentication), joining the talk channel, and channel members.
 */
public class ChannelPacketHandler extends PacketHandler {

    public ChannelPacketHandler(WttService service) {
        super(service);
    }

    @Override
    public void listen(SocketIOClient client) {
        on(client, "authen");
        on(client, "join_talk_channel");
        on(client, "member_list");
    }

    public void joinTalkChannel(String channelId) {
        // An empty id emits nothing; when there is no connection emit just returns false, which is
        // ignored here.
        if (!channelId.isEmpty()) emit("join_talk_channel", new Packet().put("channel_id", channelId));
    }

    public void requestMemberList(String channelId) {
        emit("member_list", new Packet().put("channel_id", channelId));
    }

    @Override
    protected void onPacket(String event, Packet packet) {
        if ("authen".equals(event)) {
            JSONArray channels = packet.optJSONArray("channels");
            if (channels == null) return;
            ChannelDbManager db = new ChannelDbManager(service);
            JsonParser parser = new JsonParser();
            for (int i = 0; i < channels.length(); i++) {
                // Each org.json entry is turned into text and reparsed with Gson, because
                // ChannelItem.fromJson takes a Gson element.
                db.saveChannel(ChannelItem.fromJson(parser.parse(channels.optJSONObject(i).toString())));
            }
            // One broadcast goes out after every channel is saved, so MainPage rebuilds once.
            broadcastManager.sendBroadcast(new Intent("wt.CHANNELS_UPDATED"));
        } else if ("join_talk_channel".equals(event)) {
            broadcastManager.sendBroadcast(new Intent("wt.JOIN_TALK_CHANNEL_RPL")
                    .putExtra("channel_id", packet.getString("channel_id"))
                    .putExtra("online", packet.getInt("online")));
        } else {
            // Only "member_list" reaches this branch, since listen registers three events.
            String channelId = packet.getString("channel_id");
            new MemberDbManager(service).saveMembers(channelId, packet.optJSONArray("members"));
            broadcastManager.sendBroadcast(new Intent("wt.MEMBER_LIST_UPDATED").putExtra("channel_id", channelId));
        }
    }
}
