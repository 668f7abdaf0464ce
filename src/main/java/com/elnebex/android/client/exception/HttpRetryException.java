package com.elnebex.android.client.exception;

/**
 * The server asked for the same request again; BetterHttpBaseTask retries it.
 */
public class HttpRetryException extends NetworkException {
    public HttpRetryException() {
        super();
    }
}
