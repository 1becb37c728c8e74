package com.whereteam.library.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.whereteam.core.CoreApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small helpers shared by the apps: resources, display sizes, background work and sleeping.
 */
public class Utils {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * A component that names itself in logs.
     */
    public interface Caller {
        String getAppName();
    }

    public static String getString(int resId) {
        return CoreApp.getInstance().getString(resId);
    }

    /**
     * Cached ImageLoader options for thumbnails of the given dimen; images are decoded to the view's
     * size, so the dimen needs no separate target size.
     */
    public static DisplayImageOptions getDisplayOptions(int dimenRes) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * Scales a pixel size by the user's font scale.
     */
    public static int scaleSize(int size) {
        DisplayMetrics m = metrics();
        return Math.round(size * m.scaledDensity / m.density);
    }

    /**
     * Runs r on a shared background thread pool.
     */
    public static void execute(Runnable r) {
        executor.execute(r);
    }

    /**
     * Blocks the calling thread for the given number of seconds.
     */
    public static void delay(Context context, double seconds) {
        sleep(seconds, String.valueOf(context));
    }

    public static boolean isAlive(Thread t) {
        return t != null && t.isAlive();
    }

    /**
     * Sleeps; an interrupt is logged under who and ends the sleep early.
     */
    public static void sleep(long millis, String who) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.w(who, "sleep interrupted");
        }
    }

    public static void sleep(double seconds, String who) {
        sleep((long) (seconds * 1000), who);
    }

    private static DisplayMetrics metrics() {
        return CoreApp.getInstance().getResources().getDisplayMetrics();
    }
}
