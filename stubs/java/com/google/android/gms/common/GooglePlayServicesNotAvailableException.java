package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services are missing or unusable and the user
 * cannot put that right.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
