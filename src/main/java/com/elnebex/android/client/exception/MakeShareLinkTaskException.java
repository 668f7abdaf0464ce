package com.elnebex.android.client.exception;

/**
 * The server gave no share link.
 */
public class MakeShareLinkTaskException extends Exception {
    public MakeShareLinkTaskException() {
        super();
    }
}
