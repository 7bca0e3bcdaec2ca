package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services are not usable now, and installing,
 * updating or enabling them puts that right.
 */
public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Carries no resolution intent here, unlike the real exception.
     */
    public final int errorCode;

    public GooglePlayServicesRepairableException(int errorCode) {
        super("Google Play services must be repaired: " + errorCode);
        this.errorCode = errorCode;
    }
}
