/*
 * Writes debug lines under one tag when the platform log level is TEST_MODE or DEBUG.
 */
package com.galvano.android.utils;

import android.util.Log;

import com.galvano.platform.GalvanoLogger;
import com.galvano.platform.LogLevel;

/**
 * Debug log of the platform, written only while the platform's log level counts as debug.
 */
public class Logger {
    private static final String LOG_TAG = "GalvanoLog";

    public static void d(String format, Object... args) {
        if (GalvanoLogger.getLogLevel().ordinal() <= LogLevel.DEBUG.ordinal()) {
            // Without arguments the format is logged verbatim, so a '%' in it is not interpreted.
            Log.d(LOG_TAG, args.length == 0 ? format : String.format(format, args));
        }
    }
}
