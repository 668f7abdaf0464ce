package com.elnebex.android.client.exception;

/**
 * A 423 answer: the account is locked.
 */
public class AccountLockedException extends HttpNetworkException {
    public AccountLockedException() {
        super(JottaStatusTypes.SC_LOCKED.getStatusCode(), JottaStatusTypes.SC_LOCKED.toString());
    }
}
