package com.sendbird.android.log;

import android.util.Log;

import java.util.Locale;

/**
 * The library's log. Messages take String.format arguments (%s); a message given without
 * arguments is logged as it is, so a '%' in it needs no escaping.
 */
public final class Logger {
    private static final String TAG = "ChatLib";

    private Logger() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(Throwable e) {
        Log.d(TAG, Log.getStackTraceString(e));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void w(Throwable e) {
        Log.w(TAG, Log.getStackTraceString(e));
    }

    public static void e(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    /**
     * Logs under the library's tag followed by the given one, so one part's lines can be picked out.
     */
    public static void dt(Tag tag, String message) {
        // For example, AUTO_RESENDER gives the tag "ChatLib-AUTO_RESENDER".
        Log.d(TAG + "-" + tag, message);
    }

    private static String format(String format, Object[] args) {
        // Without arguments the text skips String.format, so a stray '%' cannot throw. Locale.US
        // keeps numbers formatted the same in every device locale.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
