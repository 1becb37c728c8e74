package com.whereteam.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.whereteam.library.util.Utils;

/**
 * Service that calls checkServices() on the main thread every 10 seconds while it runs.
 */
public abstract class CoreWatchdog extends Service implements Utils.Caller {
    private static final long CHECK_INTERVAL_MS = 10000;

    protected CoreApp app;
    private Handler handler;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkServices();
            if (handler != null) handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = CoreApp.getInstance();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(check, CHECK_INTERVAL_MS);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null) handler.removeCallbacks(check);
        handler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void checkServices();
}
