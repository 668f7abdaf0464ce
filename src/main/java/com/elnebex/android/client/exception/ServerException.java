package com.elnebex.android.client.exception;

/**
 * An error that the server described in its answer.
 */
public class ServerException extends Exception {
    public ServerException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
