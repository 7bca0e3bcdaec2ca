/*
 * Wraps a backend's response code and message. Only code 0 counts as success, and toString formats
 * both for logging.
 */
package com.galvano.platform.billing;

import android.content.Context;

/**
 * The outcome of a billing call: a response code (0 is success; the others follow the store codes,
 * e.g. 1 cancelled, 3 billing unavailable, 6 error, 7 already owned) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * @param context the caller's activity (may be null); the message is kept as given
     */
    public IabResult(int response, String message, Context context) {
        // The context argument is neither stored nor read.
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // For example, code 6 with SIGNATURE_VERIFICATION_FAILED prints as IabResult: 6
        // (SIGNATURE_VERIFICATION_FAILED).
        return "IabResult: " + mResponse + " (" + mMessage + ")";
    }
}
