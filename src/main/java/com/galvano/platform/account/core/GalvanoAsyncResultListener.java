/*
 * Callback for SDK work done off the main thread. Each event names either the task's result or
 * whether the advertising info was updated.
 */
package com.galvano.platform.account.core;

/**
 * Receives the result of an SDK task that runs off the main thread.
 */
public interface GalvanoAsyncResultListener {

    enum GalvanoAsyncResultEvent {
        RESULT_SUCCEEE, RESULT_FAIL, UPDATED_ADVERTISING_INFO_YES, UPDATED_ADVERTISING_INFO_NO
    }

    void onReceiveEvent(GalvanoAsyncResultEvent event);
}
