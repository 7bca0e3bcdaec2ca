package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games' status codes: the ones the stand-in answers.
 */
public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /** The device was offline, so the call could not reach Play Games. */
    public static final int STATUS_NETWORK_ERROR_OPERATION_FAILED = 6;
    /** The milestone was claimed before. */
    public static final int STATUS_MILESTONE_CLAIMED_PREVIOUSLY = 8000;
    /** The milestone cannot be claimed: it is unknown or not reached yet. */
    public static final int STATUS_MILESTONE_CLAIM_FAILED = 8001;

    private GamesStatusCodes() {
    }
}
