package com.elnebex.android.client.exception;

/**
 * Super class for errors that should be interpreted by the user. The typical cause of this exception is a http task that didn't return success.
 * Access the http response code for more details regarding the error. This cause should be interpreted by the user.
 * 
 */
public class NetworkException extends Exception {
    public NetworkException() {
        super();
    }

    public NetworkException(String message) {
        super(message);
    }
}
