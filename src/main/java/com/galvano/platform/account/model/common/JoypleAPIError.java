/*
 * Immutable pair of error code and type. A JoypleException carries one, and receivers get both
 * parts through onFailedEvent.
 */
package com.galvano.platform.account.model.common;

/**
 * An error answer of the account server: {"error":{"code":int,"type":String}}.
 */
public class JoypleAPIError {

    private final int errorCode;
    private final String errorType;

    public JoypleAPIError(int errorCode, String errorType) {
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // For example, code -400 with type CONNECTION_ERROR prints {code:-400,
        // type:CONNECTION_ERROR}, with no quotes around the type.
        return "{code:" + errorCode + ", type:" + errorType + "}";
    }
}
