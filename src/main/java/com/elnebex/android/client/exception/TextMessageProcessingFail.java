/*
 * Checked exception that carries only a message string, with no cause or extra fields.
 */
package com.elnebex.android.client.exception;

public class TextMessageProcessingFail extends Exception {
    public TextMessageProcessingFail(String string) {
        super(string);
    }
}
