package com.misator.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.whereteam.library.util.MyBroadcastManager;

/**
 * On connect it hands the client to the handlers and authenticates; when the connect fails or the
 * connection drops it resets and asks to connect again after reconnectDelay seconds, which grows.
 */
class WttService$SocketIOCallback implements ConnectCallback {
    final WttService service;

    WttService$SocketIOCallback(WttService service) {
        this.service = service;
    }

    @Override
    public void onConnectCompleted(Exception ex, SocketIOClient client) {
        WttApp app = service.app;
        app.socketConnecting = false;
        if (ex != null) {
            Log.w("WttService", "Socket: connect failed", ex);
            retry();
            return;
        }
        Log.w("WttService", "Socket: connected");
        app.socketClient = client;
        service.reconnectDelay = 0;
        client.setDisconnectCallback(new DisconnectCallback() {
            @Override
            public void onDisconnect(Exception e) {
                Log.w("WttService", "Socket: disconnected", e);
                if (service.app.socketClient == client) retry();
            }
        });
        service.authenHandler.listen(client);
        service.messageHandler.listen(client);
        service.channelHandler.listen(client);
        service.streamingAudioHandler.listen(client);
        service.callingHandler.listen(client);
        service.authenHandler.authenticate();
    }

    protected void retry() {
        service.app.resetConnection();
        service.reconnectDelay = Math.min(service.reconnectDelay * 2 + 1, 60);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MyBroadcastManager.sendBroadcast(service, new Intent("wt.TRY_TO_CONNECT").putExtra("origin", "reconnect"));
            }
        }, (long) (service.reconnectDelay * 1000));
    }
}
