/*
 * Opens a Socket.IO connection to the app's node URL on the shared default async HTTP client, and
 * reports the outcome to the service's socket callback.
 */
package com.misator.android;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;

class SocketConnectRunnable implements Runnable{
     final WttService service;

    SocketConnectRunnable(WttService service) {
             this.service = service;
         }

    public void run() {
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        String nodeUrl = service.app.getNodeUrl();
        SocketIOClient.connect(client, nodeUrl, service.socketCallback);
    }
}
