/*
 * Provides the shared app and local broadcast manager to every page, along with small helpers for
 * background work, main-thread posting, the keyboard and toasts. It clears the static currentPage
 * on pause, so other code can tell which page, if any, is in front.
 */
package com.misator.android.page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.misator.android.WttApp;
import com.whereteam.library.util.Utils;

/**
 * Base of every page. Pages set currentPage when they resume; it is "" while no page shows.
 */
public class BasePage extends SherlockFragmentActivity {
    /**
     * Subclasses set it in onResume and onPause resets it, so a page's tag stays set only while
     * that page is in front.
     */
    public static String currentPage = "";

    protected String pageTag = "BasePage";
    protected WttApp app = (WttApp) WttApp.getInstance();
    protected LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);

    public String getPageName() {
        return pageTag;
    }

    protected void init() {
    }

    protected void initViews() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentPage = "";
    }

    public void runInBackground(Runnable runnable) {
        Utils.execute(runnable);
    }

    public void post(Runnable runnable) {
        // The Handler runs on the main looper, so the runnable runs on the UI thread whichever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void Toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
