package com.elnebex.android.client.exception;

/**
 * The item could not be made ready for upload; the upload is not retried.
 */
public class PreProcessUploadException extends Exception {
    public PreProcessUploadException() {
        super();
    }

    public PreProcessUploadException(Throwable cause) {
        super(cause);
    }
}
