/*
 * Enumerates client-side failures, each with a fixed negative error code and a message.
 * JoypleException.getJoypleExceptionTemplate copies both into the exception, with the constant's
 * name as the API error type.
 */
package com.galvano.platform.account.exception.type;

/**
 * Failures found on the client side, each with the error code and message that the exception
 * built from it carries. CONNECTION_ERROR has the network error code (-400), which is logged but
 * never reported to the log server.
 */
public enum JoypleExceptionType {
    /**
     * Codes are grouped by source: -40x for the session and login, -41x for Facebook, then one
     * code per other provider in steps of ten.
     */
    CONNECTION_ERROR(-400, "The server could not be reached or gave no readable answer."),
    SESSION_INVALID(-401, "The session is not open."),
    USER_LOGIN_CANCELED(-402, "The user canceled the login."),
    FACEBOOK_ERROR(-410, "Facebook login failed."),
    /** The message of the Facebook SDK's FacebookOperationCanceledException when the user cancels. */
    FACEBOOK_USER_CANCELED(-411, "User canceled log in."),
    /** The message of the Facebook SDK's FacebookOperationCanceledException when the user declines. */
    FACEBOOK_USER_DENIED(-412, "Operation canceled"),
    GOOGLE_ERROR(-420, "Google login failed."),
    GOOGLE_PLAY_ERROR(-430, "Google Play Games sign-in failed."),
    NAVER_ERROR(-440, "Naver login failed."),
    TWITTER_ERROR(-450, "Twitter login failed.");

    private final int errorCode;
    private final String errorMessage;

    JoypleExceptionType(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * This text becomes the exception's message, as Throwable.getMessage() returns it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
