/*
 * Reports whether the device has a connected active network, as read from the connectivity system
 * service reached through the app singleton.
 */
package com.whereteam.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.whereteam.core.CoreApp;

public class NetworkUtils {
    /**
     * True when the active network is connected.
     */
    public static boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) CoreApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both make the result false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
