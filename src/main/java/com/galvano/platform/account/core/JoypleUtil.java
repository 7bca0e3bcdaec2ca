/*
 * Validates what users type on the account screens: the e-mail against Android's
 * Patterns.EMAIL_ADDRESS, the password by length and whitespace. Both checks return false for null
 * instead of throwing.
 */
package com.galvano.platform.account.core;

import android.util.Patterns;

/**
 * Checks of what a user types on the account screens.
 */
public class JoypleUtil {

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;

    public static boolean isValidateEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A password has 6 to 20 characters and no spaces. */
    public static boolean isValidatePassword(String password) {
        // Any whitespace character fails the check, so "abc def" is rejected although its 7
        // characters fit the range.
        return password != null && password.length() >= PASSWORD_MIN_LENGTH && password.length() <= PASSWORD_MAX_LENGTH
                && !password.matches(".*\\s.*");
    }
}
