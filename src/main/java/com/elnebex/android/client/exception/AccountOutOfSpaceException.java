package com.elnebex.android.client.exception;

/**
 * A 507 or 460 answer: the account has no storage left.
 */
public class AccountOutOfSpaceException extends HttpNetworkException {
    public AccountOutOfSpaceException() {
        super(JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode(), JottaStatusTypes.SC_INSUFFICIENT_STORAGE.toString());
    }
}
