package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' UserRecoverableAuthException: a token refused until the user
 * agrees on a screen. The stand-in's tokens need no such consent, so it never throws this.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
