/*
 * A NetworkException subtype with only the two usual constructors; callers tell it apart by type
 * alone.
 */
package com.elnebex.android.client.exception;

public class DownloadedFileSizeMismatchException extends NetworkException {
    public DownloadedFileSizeMismatchException() {
        super();
    }

    public DownloadedFileSizeMismatchException(String message) {
        super(message);
    }
}
