/*
 * Sends the stored pass key in an "authen" packet and handles the server's "authen" reply, for
 * which listen registers. On result "ok" it saves member_id, user_id and member_name to Conf and
 * refreshes the public talk channel. Any other reply broadcasts wt.PASS_KEY_DISCARDED locally.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.Conf;
import com.misator.android.WttService;
import com.misator.android.item.ChannelItem;

/**
 * Authenticates with the pass key and stores who I am; a refused key discards it.
 */
public class AuthenPacketHandler extends PacketHandler {

    public AuthenPacketHandler(WttService service) {
        super(service);
    }

    @Override
    public void listen(SocketIOClient client) {
        on(client, "authen");
    }

    public void authenticate() {
        emit("authen", new Packet().put("pass_key", app.getPassKey()));
    }

    @Override
    protected void onPacket(String event, Packet packet) {
        // Any result other than "ok", including a missing one, counts as a refusal.
        if ("ok".equals(packet.getString("result"))) {
            Conf.putString("member_id", packet.getString("member_id"));
            Conf.putString("user_id", packet.getString("user_id"));
            Conf.putString("member_name", packet.getString("member_name"));
            ChannelItem.updatePublicTalkChannel();
        } else {
            broadcastManager.sendBroadcast(new Intent("wt.PASS_KEY_DISCARDED"));
        }
    }
}
