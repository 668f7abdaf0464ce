package com.elnebex.android.client.exception;

/**
 * The upload was stopped before it finished.
 */
public class UploadCanceledException extends Exception {
    public UploadCanceledException() {
        super();
    }
}
