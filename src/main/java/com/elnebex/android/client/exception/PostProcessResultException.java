package com.elnebex.android.client.exception;

/**
 * A downloaded file could not be processed; the download is not retried.
 */
public class PostProcessResultException extends Exception {
    public PostProcessResultException(Throwable cause) {
        super(cause);
    }
}
