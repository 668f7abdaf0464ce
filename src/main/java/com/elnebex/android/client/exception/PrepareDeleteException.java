package com.elnebex.android.client.exception;

/**
 * A local item could not be made ready for deletion.
 */
public class PrepareDeleteException extends Exception {
    public PrepareDeleteException() {
        super();
    }
}
