/*
 * Holds the socket plumbing shared by the service's handlers. on() subscribes an event and hands
 * its first argument to the subclass's onPacket as a Packet. emit() sends through whatever client
 * WttApp holds at that moment. Both use a one-element argument array, so each event carries a
 * single JSON object.
 */
package com.misator.android.packet;

import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.WttApp;
import com.misator.android.WttService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the service's handlers: each listens to its socket events and emits its requests.
 */
public abstract class PacketHandler {
    protected final WttService service;
    protected final WttApp app = (WttApp) WttApp.getInstance();
    protected final LocalBroadcastManager broadcastManager;

    protected PacketHandler(WttService service) {
        this.service = service;
        // One manager is shared through the app, so the service's handlers and the pages exchange
        // broadcasts on it.
        broadcastManager = LocalBroadcastManager.getInstance(app);
    }

    /**
     * Registers this handler's events on a newly connected client.
     */
    public abstract void listen(SocketIOClient client);

    protected abstract void onPacket(String event, Packet packet);

    protected void on(SocketIOClient client, final String event) {
        client.on(event, new EventCallback() {
            @Override
            public void onEvent(JSONArray args, Acknowledge acknowledge) {
                try {
                    // The first argument is copied into a Packet through its text; an empty array
                    // or a first argument that is not an object is logged and the event is
                    // dropped.
                    onPacket(event, new Packet(args.getJSONObject(0).toString()));
                } catch (JSONException e) {
                    Log.w("PacketHandler", "bad " + event + " " + args, e);
                }
            }
        });
    }

    /**
     * Returns false when there is no connection to send it on.
     */
    protected boolean emit(String event, JSONObject data) {
        SocketIOClient client = app.socketClient;
        if (client == null || !client.isConnected()) return false;
        client.emit(event, new JSONArray().put(data));
        return true;
    }
}
