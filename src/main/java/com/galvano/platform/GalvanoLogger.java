/*
 * Keeps the log level that Galvano.initialize sets and Logger checks before writing.
 */
package com.galvano.platform;

/**
 * The platform's log level, read from the setting com.galvano.platform.log_level (RELEASE when absent).
 */
public class GalvanoLogger {

    private static LogLevel logLevel = LogLevel.RELEASE;

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Package-private, so only code in this package can change the level.
     */
    static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
