package com.elnebex.android.client.exception;

/**
 * A server path could not be made into a URI.
 */
public class JottaUrlFormatException extends RuntimeException {
    public JottaUrlFormatException(Throwable cause) {
        super(cause);
    }
}
