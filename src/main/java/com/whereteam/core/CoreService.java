package com.whereteam.core;

import android.app.Service;

import com.whereteam.library.util.Utils;

/**
 * Base of the app's background service.
 */
public abstract class CoreService extends Service implements Utils.Caller {
}
