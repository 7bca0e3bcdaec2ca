/*
 * Unchecked exception for a call the SDK cannot serve. It carries only a message, given directly
 * or taken from a JoypleExceptionType, and no error code.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;

/**
 * A call the SDK cannot carry out as made: a missing setting, callback or argument.
 */
public class JoypleRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JoypleRuntimeException(String message) {
        super(message);
    }

    public JoypleRuntimeException(JoypleExceptionType type) {
        super(type.getErrorMessage());
    }
}
