package com.whereteam.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.whereteam.library.util.Utils;

/**
 * Base application: holds the socket connection state, initialises ImageLoader and the app's
 * settings, and starts the app's service and watchdog.
 */
public abstract class CoreApp extends Application implements Utils.Caller {
    private static CoreApp instance;

    public Context context;
    protected String passKey;
    protected String appTag;
    protected Class<?> serviceClass;
    protected Class<?> watchdogClass;
    public volatile boolean socketConnecting;
    public long socketConnectingSince;
    public String lastChannelId;
    /**
     * Set by the app's service once the socket connects.
     */
    public SocketIOClient socketClient;

    public static CoreApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        initSettings();
        configureServices();
        if (serviceClass != null) startService(new Intent(this, serviceClass));
        if (watchdogClass != null) startService(new Intent(this, watchdogClass));
    }

    protected void initSettings() {
    }

    /**
     * Lets the app set appTag, serviceClass and watchdogClass.
     */
    protected void configureServices() {
    }

    /**
     * Drops the socket connection, so the next connect attempt starts afresh.
     */
    public void resetConnection() {
        SocketIOClient client = socketClient;
        socketClient = null;
        if (client != null) AsyncServer.getDefault().post(client::disconnect);
        socketConnecting = false;
    }

    public boolean isServiceConnected() {
        SocketIOClient client = socketClient;
        return client != null && client.isConnected();
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences(getAppName(), MODE_PRIVATE);
    }

    /**
     * Directory for media files, ending with a separator.
     */
    public abstract String getMediaDir();

    public abstract String getPassKey();

    public abstract String getApiUrl();

    public abstract String getCdnUrl();

    /**
     * Forgets the pass key and deletes every stored datum of the app.
     */
    public abstract void deleteAllData();
}
