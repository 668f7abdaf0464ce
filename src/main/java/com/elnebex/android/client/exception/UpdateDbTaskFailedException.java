/*
 * Checked exception that can be thrown bare, with a message, or wrapping a cause, matching the
 * constructors of Exception itself.
 */
package com.elnebex.android.client.exception;

/**
 * Signals an error condition with the UpdateDbTask.
 * 
 */

public class UpdateDbTaskFailedException extends Exception {
    public UpdateDbTaskFailedException() {
        super();
    }

    public UpdateDbTaskFailedException(String msg) {
        super(msg);
    }

    public UpdateDbTaskFailedException(Throwable t) {
        super(t);
    }
}
