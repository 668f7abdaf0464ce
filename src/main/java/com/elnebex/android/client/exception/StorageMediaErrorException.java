/*
 * Checked exception for local storage failures, built from a message or by wrapping another
 * exception; IOException has its own overload.
 */
package com.elnebex.android.client.exception;

import java.io.IOException;

public class StorageMediaErrorException extends Exception {
    public StorageMediaErrorException(String s) {
        super(s);
    }

    public StorageMediaErrorException(Exception e) {
        super(e);
    }

    public StorageMediaErrorException(IOException e) {
        super(e);
    }
}
