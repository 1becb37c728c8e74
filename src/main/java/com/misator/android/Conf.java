/*
 * Reads and writes typed settings as strings in one shared config database, and names the
 * accessors for identity fields and feature switches. Each typed getter passes its default through
 * getString as text, so an absent key parses back to that default. init must run before any other
 * call, since every accessor goes through the static db it sets.
 */
package com.misator.android;

import android.content.Context;

import com.whereteam.library.db.ConfigDbManager;

/**
 * Settings and the signed-in identity, kept as text in the config database.
 */
public class Conf {
    protected static ConfigDbManager db;

    public static void init(Context context, ConfigDbManager dbManager) {
        db = dbManager;
    }

    public static String getString(String key, String defValue) {
        String value = db.getValue(key);
        return value == null ? defValue : value;
    }

    public static void putString(String key, String value) {
        db.setValue(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Any stored text other than "true", in any letter case, reads as false, so a bad value
        // gives false rather than defValue.
        return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public static long getLong(String key, long defValue) {
        // A stored value that is not a whole number makes Long.parseLong throw
        // NumberFormatException; an absent one parses back from the default's text.
        return Long.parseLong(getString(key, String.valueOf(defValue)));
    }

    public static void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public static String getPassKey() {
        return getString("pass_key", null);
    }

    /**
     * The stored talk channel id, "" when none is set.
     */
    public static String getConfigValue() {
        return getString("config_value", "");
    }

    public static String getUserId() {
        return getString("user_id", "");
    }

    public static boolean isShareGps() {
        return getBoolean("report_location", false);
    }

    /**
     * Per-channel notifications, on unless turned off.
     */
    public static boolean isChannelNotificationEnabled(String channelId) {
        // One key per channel: channel "3#12" uses "noti_3#12", the same key
        // setChannelNotificationEnabled writes.
        return getBoolean("noti_" + channelId, true);
    }

    public static void setChannelNotificationEnabled(String channelId, boolean enabled) {
        putBoolean("noti_" + channelId, enabled);
    }

    public static boolean isVolumeKeyTalkEnabled() {
        return getBoolean("volume_key_ptt", false);
    }
}
