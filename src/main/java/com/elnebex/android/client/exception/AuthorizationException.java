package com.elnebex.android.client.exception;

/**
 * A 401 answer: the token was refused.
 */
public class AuthorizationException extends HttpNetworkException {
    public AuthorizationException() {
        super(JottaStatusTypes.UNAUTHORIZED.getStatusCode(), JottaStatusTypes.UNAUTHORIZED.toString());
    }
}
