package com.elnebex.android.client.exception;

/**
 * Unchecked exception thrown to indicate that XML data does not parse as expected.
 * 
 */
public class JottaXmlParseException extends RuntimeException {
    public JottaXmlParseException(String msg) {
        super(msg);
    }
}
