package com.misarel.gsp.android.exception;

/**
 * A platform call that could not be carried out.
 */
public class GspException extends Exception {
    public GspException(String message) {
        super(message);
    }

    public GspException(String message, Throwable cause) {
        super(message, cause);
    }
}
