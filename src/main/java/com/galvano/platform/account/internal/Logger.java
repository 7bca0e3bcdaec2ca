/*
 * Debug-only logging helpers that format a message with String.format and send it to Android Log
 * under one fixed tag, doing nothing, not even formatting, unless isDebug() returns true.
 */
package com.galvano.platform.account.internal;

import android.util.Log;

public class Logger extends JoypleLogger {
    private static final String LOG_TAG = "JoypleLog";

    public static void v(String format, Object... args) {
        if (isDebug()) Log.v(LOG_TAG, String.format(format, args));
    }

    public static void d(String format, Object... args) {
        if (isDebug()) Log.d(LOG_TAG, String.format(format, args));
    }

    public static void i(String format, Object... args) {
        if (isDebug()) Log.i(LOG_TAG, String.format(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        // The throwable is handed to Log.e so its stack trace follows the message.
        if (isDebug()) Log.e(LOG_TAG, String.format(format, args), throwable);
    }
}
