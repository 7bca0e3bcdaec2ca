/*
 * Lists the platform's log levels, which Logger compares by ordinal.
 */
package com.galvano.platform;

/**
 * Declaration order matters: a level counts as debug (or test mode) when its ordinal is at most
 * that of DEBUG (or TEST_MODE).
 */
public enum LogLevel {
    TEST_MODE, DEBUG, RELEASE
}
