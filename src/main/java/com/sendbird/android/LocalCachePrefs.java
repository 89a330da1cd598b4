package com.sendbird.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The local cache's settings and sync progress, kept in shared preferences so they survive a
 * restart. init must be called with the app's context before the first use. A missing string
 * reads as "", a missing number as 0 (or the given default) and a missing flag as false.
 */
final class LocalCachePrefs {
    /**
     * volatile so that prefs set by init on one thread are seen by others. Any use before init
     * throws NullPointerException.
     */
    private static volatile SharedPreferences prefs;

    private LocalCachePrefs() {
    }

    static void init(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        prefs = context.getSharedPreferences("chat_local_cache", Context.MODE_PRIVATE);
    }

    static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    static void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    static String getString(String key) {
        return prefs.getString(key, "");
    }

    static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    static long getLong(String key) {
        return getLong(key, 0);
    }

    static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    static void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
