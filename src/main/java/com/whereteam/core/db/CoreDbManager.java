package com.whereteam.core.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.whereteam.core.CoreApp;
import com.whereteam.library.db.BaseDbManager;

import java.lang.ref.WeakReference;

/**
 * Base of the app's stores of T. activityRef is never null; it holds the activity the manager was
 * made for, or null.
 */
public abstract class CoreDbManager<T> extends BaseDbManager {
    protected CoreApp app = CoreApp.getInstance();
    protected WeakReference<FragmentActivity> activityRef;

    public CoreDbManager(Context context) {
        super(context);
        activityRef = new WeakReference<>(context instanceof FragmentActivity ? (FragmentActivity) context : null);
    }

    public CoreDbManager(FragmentActivity activity) {
        super(activity);
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Every column of the table's rows matching where, which may end with ORDER BY and LIMIT.
     */
    protected Cursor query(String where, String[] args) {
        return db.rawQuery("SELECT * FROM " + table + " WHERE " + where, args);
    }
}
