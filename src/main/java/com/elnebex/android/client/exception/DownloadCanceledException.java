package com.elnebex.android.client.exception;

/**
 * The download was stopped before it finished.
 */
public class DownloadCanceledException extends Exception {
    public DownloadCanceledException() {
        super();
    }
}
