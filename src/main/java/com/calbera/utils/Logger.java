/*
 * Thin wrapper over android.util.Log that sends every message at debug, info, warn or error level
 * under one shared tag.
 */
package com.calbera.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "CALBERA";

    public static void debug(String text) {
        Log.d(TAG, text);
    }

    public static void warn(String text) {
        Log.w(TAG, text);
    }

    public static void error(String text) {
        Log.e(TAG, text);
    }

    public static void error(Throwable t) {
        // Writes the whole stack trace as a single log entry.
        Log.e(TAG, Log.getStackTraceString(t));
    }

    public static void info(String text) {
        Log.i(TAG, text);
    }
}
