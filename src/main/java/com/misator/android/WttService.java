/*
 * Long-running service that keeps one Socket.IO connection to the node server and relays local
 * broadcasts to per-feature packet handlers. onStartCommand registers the receiver once, rebuilds
 * the handlers and, if a pass key exists, feeds itself a wt.TRY_TO_CONNECT. That action is guarded
 * by a lock and the app's socketConnecting flag, and it starts SocketConnectRunnable, whose result
 * lands in SocketIOCallback. The callback gives the client to every handler and authenticates; on
 * failure or disconnect it resets the app's connection and re-broadcasts wt.TRY_TO_CONNECT after a
 * growing delay. Connection state lives on WttApp and is shared by the service, the callback and
 * the core layer.
 */
package com.misator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.whereteam.core.CoreService;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.whereteam.library.IntentFilterBuilder;
import com.whereteam.library.util.MyBroadcastManager;
import com.whereteam.library.util.NetworkUtils;
import com.misator.android.packet.AuthenPacketHandler;
import com.misator.android.packet.CallingPacketHandler;
import com.misator.android.packet.ChannelPacketHandler;
import com.misator.android.packet.MessagePacketHandler;
import com.misator.android.packet.Packet;
import com.misator.android.packet.StreamingAudioPacketHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WttService extends CoreService {
    WttApp app;
    GmsLocationClient locationClient;
    /**
     * One callback for the service's lifetime, which SocketConnectRunnable passes on every connect
     * attempt.
     */
    SocketIOCallback socketCallback = new SocketIOCallback(this);
    AuthenPacketHandler authenHandler;
    MessagePacketHandler messageHandler;
    ChannelPacketHandler channelHandler;
    StreamingAudioPacketHandler streamingAudioHandler;
    CallingPacketHandler callingHandler;

    /**
     * Serializes wt.TRY_TO_CONNECT handling, so two requests cannot both see socketConnecting as
     * false and start two connections.
     */
    private Lock lock = new ReentrantLock();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver interMsgReceiver;
    /**
     * Retry delay in seconds; it is 0 after a successful connect or a reset_delay request, and
     * SocketIOCallback.retry grows it.
     */
    double reconnectDelay = 0;

    public void connectSocket(final String origin) {
        // The handler binds to the calling thread's looper, so connectSocket must run on a thread
        // that has one; the runnable posted below executes on that looper.
        final Handler h = new Handler();
        new Thread(new Runnable(){
            @Override
            public void run() {
                // the connection is opened on the thread that called connectSocket
                h.post(new SocketConnectRunnable(WttService.this));
            }
        }).start();
    }

    @Override
    public String getAppName() {
        return "WttService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in onStartCommand so that local broadcasts stop calling
        // into this instance.
        broadcastManager.unregisterReceiver(interMsgReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("WttService", "Socket: Service started");
        app = (WttApp) WttApp.getInstance();

        // A repeated start keeps the receiver registered by the first one.
        if (interMsgReceiver == null) registerInterReceiver();

        locationClient = new GmsLocationClient(this);

        // Created before the connect request below, because the connect callback calls listen on
        // each of them.
        authenHandler = new AuthenPacketHandler(this);
        messageHandler = new MessagePacketHandler(this);
        channelHandler = new ChannelPacketHandler(this);
        streamingAudioHandler = new StreamingAudioPacketHandler(this);
        callingHandler = new CallingPacketHandler(this);

        // Without a pass key the start opens no connection and keeps the first-run settings; with
        // one it connects as wt.TRY_TO_CONNECT does, flagged as connecting.
        if (app.getPassKey() != null) {
            onInterMsgReceive(new Intent("wt.TRY_TO_CONNECT").putExtra("origin", "onStartCommand"));
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }

    private void refreshLocation() {
        locationClient.update();
    }

    private boolean canReconnect() {
        boolean canReconnect = false;

        // The checks run in order: a missing network only refuses, while a missing pass key also
        // calls deleteAllData before refusing.
        if (!NetworkUtils.hasActiveNetwork()) {
            Log.w("WttService", "Not allow to reconnect due no active network");
        } else if (app.getPassKey() == null) {
            Log.w("WttService", "Not allow to reconnect due no pass_key");
            app.deleteAllData();
        } else {
            canReconnect = true;
        }
        return canReconnect;
    }

    private void registerInterReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilterBuilder()
                .addAction("wt.TRY_TO_CONNECT")
                .addAction("wt.PASS_KEY_DISCARDED")
                .addAction("wt.TALK_MEMBER_LIST_REQUEST")
                .addAction("wt.MESSAGE_SEND")
                .addAction("wt.SHARE_LOCATION_CHANGE")
                .addAction("wt.MESSAGE_READ_ALL")
                .addAction("wt.JOIN_TALK_CHANNEL")
                .addAction("wt.STREAMING_AUDIO_SEND")
                .build();
        interMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onInterMsgReceive(intent);
            }
        };
        broadcastManager.registerReceiver(interMsgReceiver, filter);
    }

    private void onInterMsgReceive(Intent intent) {
        String action = intent.getAction();
        Log.i("WttService", "onInterMsgReceive " + action);

        if ("wt.TRY_TO_CONNECT".equals(action)) {
            try {
                lock.lockInterruptibly();
                // A connect still flagged as in progress while the network is gone is dropped, so
                // the stale flag cannot block every later attempt.
                if (app.socketConnecting && !NetworkUtils.hasActiveNetwork()) {
                    app.resetConnection();
                }
                Log.w("WttService", "app.isSocketConnecting " + app.socketConnecting);
                Log.w("WttService", "app.isServiceConnected() " + app.isServiceConnected());

                // canReconnect is evaluated last, so its deleteAllData side effect runs only when
                // no connection is open or in progress.
                if (!app.socketConnecting && !app.isServiceConnected() && canReconnect()) {
                    // Set inside the lock before the connect starts; onConnectCompleted clears it,
                    // which lets the next retry through this guard.
                    app.socketConnecting = true;
                    app.socketConnectingSince = System.currentTimeMillis();
                    if (intent.getBooleanExtra("reset_delay", false)) {
                        reconnectDelay = 0;
                    }
                    String origin = intent.getStringExtra("origin");
                    if (origin == null)
                        origin = "SERVICE_TRY_TO_CONNECT";
                    connectSocket(origin);
                } else {
                    Log.w("WttService", "not try to connect");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        else if ("wt.PASS_KEY_DISCARDED".equals(action)) {
            // Wipes local data, cached pass key included, through the same path canReconnect takes
            // when the key is missing.
            app.deleteAllData();
        }
        else if ("wt.TALK_MEMBER_LIST_REQUEST".equals(action)) {
            String channelId = intent.getStringExtra("channel_id");
            channelHandler.requestMemberList(channelId);
        }
        else if ("wt.MESSAGE_SEND".equals(action)) {
            Packet packet = Packet.fromIntent(intent);
            messageHandler.sendMessage(packet);
        }
        else if ("wt.SHARE_LOCATION_CHANGE".equals(action)) {
            refreshLocation();
        }
        else if ("wt.MESSAGE_READ_ALL".equals(action)) {
            Packet packet = Packet.fromIntent(intent);
            messageHandler.readAll(packet);
        }
        else if ("wt.JOIN_TALK_CHANNEL".equals(action)) {
            // Joins with the config value WttApp read from Conf at startup; WttWatchdog sends this
            // action on each check while a page is open.
            channelHandler.joinTalkChannel(app.configValue);
        }
        else if ("wt.STREAMING_AUDIO_SEND".equals(action)) {
            streamingAudioHandler.send(Packet.fromIntent(intent));
        }
    }

    /**
     * On connect it hands the client to the handlers and authenticates; when the connect fails or the
     * connection drops it resets and asks to connect again after reconnectDelay seconds, which grows.
     */
    static class SocketIOCallback implements ConnectCallback {
        final WttService service;

        SocketIOCallback(WttService service) {
            this.service = service;
        }

        @Override
        public void onConnectCompleted(Exception ex, SocketIOClient client) {
            WttApp app = service.app;
            // Cleared on success and failure alike, so a later wt.TRY_TO_CONNECT is not refused as
            // already connecting.
            app.socketConnecting = false;
            if (ex != null) {
                Log.w("WttService", "Socket: connect failed", ex);
                retry();
                return;
            }
            Log.w("WttService", "Socket: connected");
            app.socketClient = client;
            // A successful connect restarts the backoff, so the next failure waits 1 second.
            service.reconnectDelay = 0;
            client.setDisconnectCallback(new DisconnectCallback() {
                @Override
                public void onDisconnect(Exception e) {
                    Log.w("WttService", "Socket: disconnected", e);
                    // Only the current client triggers a retry; a disconnect from a client that a
                    // newer connection has already replaced is ignored.
                    if (service.app.socketClient == client) retry();
                }
            });
            // All five handlers are attached to the new client before authenticate is called on
            // it.
            service.authenHandler.listen(client);
            service.messageHandler.listen(client);
            service.channelHandler.listen(client);
            service.streamingAudioHandler.listen(client);
            service.callingHandler.listen(client);
            service.authenHandler.authenticate();
        }

        protected void retry() {
            service.app.resetConnection();
            // The delay doubles plus one and is capped at 60 seconds: 0 gives 1, then 3, 7, 15 and
            // 31, and 31*2+1=63 is capped to 60.
            service.reconnectDelay = Math.min(service.reconnectDelay * 2 + 1, 60);
            // Posted to the main looper whatever thread reported the failure; the broadcast goes
            // back through onInterMsgReceive with its lock and checks.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyBroadcastManager.sendBroadcast(service, new Intent("wt.TRY_TO_CONNECT").putExtra("origin", "reconnect"));
                }
            }, (long) (service.reconnectDelay * 1000));
        }
    }
}
