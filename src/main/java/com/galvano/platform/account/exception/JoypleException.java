/*
 * Wraps a JoypleAPIError in a checked exception. A server error keeps its own code and uses its
 * type as the message. getJoypleExceptionTemplate builds one from a JoypleExceptionType, using
 * that type's code and message.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;

/**
 * A failed account request or login. It always carries an API error: the server's, or one made
 * from a JoypleExceptionType for a failure found on the client side.
 */
public class JoypleException extends Exception {

    private static final long serialVersionUID = 1L;

    private final JoypleAPIError apiError;

    /** The server's error answer; the message is its error type. */
    public JoypleException(JoypleAPIError apiError) {
        this(apiError, apiError.getErrorType());
    }

    private JoypleException(JoypleAPIError apiError, String message) {
        super(message);
        this.apiError = apiError;
    }

    /** A new exception for a client-side failure of this type; its API error type is the type's name. */
    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        // For example, CONNECTION_ERROR gives error code -400, error type "CONNECTION_ERROR", and
        // that constant's text as the exception message.
        return new JoypleException(new JoypleAPIError(type.getErrorCode(), type.name()), type.getErrorMessage());
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    public int getErrorCode() {
        return apiError.getErrorCode();
    }
}
