package com.elnebex.android.client.exception;

/**
 * The server stored only part of the uploaded file.
 */
public class UploadIncompleteException extends NetworkException {
    public UploadIncompleteException() {
        super();
    }
}
