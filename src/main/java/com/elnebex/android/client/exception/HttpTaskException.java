package com.elnebex.android.client.exception;

/**
 * Signals an error condition with the HttpTask. From this exception one can't quickly derive what the error was. If
 * talking about errors coming from server or network layer, one probably wants to look at NetworkException which
 * allows for handling of various error conditions easier. The contents of this exception vary depending on what caused
 * it, but the methods toString or getMessage or getLocalizedMessage should have sufficient info.
 * 
 */

public class HttpTaskException extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public HttpTaskException(String msg) {
        super(msg);
    }

    /**
     * Keeps the throwable as the cause.
     */
    public HttpTaskException(Throwable t) {
        super(t);
    }
}
