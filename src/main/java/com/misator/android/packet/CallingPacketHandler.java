/*
 * Turns each "calling" socket event into a local "wt.CALLING_INCOMING_CALL" broadcast that carries
 * the caller's member id and name and the call's id and server.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.WttService;

/**
 * An incoming call from another member.
 */
public class CallingPacketHandler extends PacketHandler {

    public CallingPacketHandler(WttService service) {
        super(service);
    }

    @Override
    public void listen(SocketIOClient client) {
        on(client, "calling");
    }

    @Override
    protected void onPacket(String event, Packet packet) {
        Intent intent = new Intent("wt.CALLING_INCOMING_CALL");
        // Packet.getString gives null for a missing key, so an absent field arrives as a null
        // extra.
        for (String key : new String[]{"calling_id", "calling_server", "member_id", "member_name"}) {
            intent.putExtra(key, packet.getString(key));
        }
        broadcastManager.sendBroadcast(intent);
    }
}
