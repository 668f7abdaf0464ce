package com.elnebex.android.client.exception;

/**
 * No stable id could be made for a local item.
 */
public class IdGenerationException extends Exception {
    public IdGenerationException() {
        super();
    }
}
