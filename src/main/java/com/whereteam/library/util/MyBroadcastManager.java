/*
 * Logs the sender's app name with the intent's action, then delivers the intent through the
 * LocalBroadcastManager bound to the app singleton.
 */
package com.whereteam.library.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.whereteam.core.CoreApp;

/**
 * Sends in-process broadcasts and logs who sent them.
 */
public class MyBroadcastManager {
    public static void sendBroadcast(Utils.Caller caller, Intent intent) {
        Log.v("MyBroadcastManager", caller.getAppName() + " sends " + intent.getAction());
        // Local broadcasts reach only receivers registered inside this process.
        LocalBroadcastManager.getInstance(CoreApp.getInstance()).sendBroadcast(intent);
    }
}
