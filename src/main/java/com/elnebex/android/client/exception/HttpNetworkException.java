/*
 * Pairs a NetworkException with an HTTP status code so callers can show user-facing text for it.
 * The message is either passed in directly or built from a URL and the code. getMessage never
 * returns null. getLocalizedMessage turns known server status codes into string resources and
 * otherwise falls back to the plain message.
 */
package com.elnebex.android.client.exception;

import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class HttpNetworkException extends NetworkException {

    public int errorStatusCode;

    public HttpNetworkException(int errorStatusCode, String errorMessage) {
        super(errorMessage);
        this.errorStatusCode = errorStatusCode;
    }

    public HttpNetworkException(String url, int statusCode) {
        // Builds a message such as "URL: x Resp. code:503", with Utility.firstNonNull given the
        // url and a placeholder.
        super("URL: " + Utility.firstNonNull(url, "<NO URL>") + " Resp. code:" + statusCode);
        this.errorStatusCode = statusCode;
    }

    @Override
    public String getMessage() {
        String fm = super.getMessage();
        // Falls back to fixed text so callers can log or show the message without checking for
        // null.
        return fm != null ? fm : "HttpNetworkException, no message or error code";
    }

    public int getErrorStatusCode() {
        return errorStatusCode;
    }

    @Override
    public String getLocalizedMessage() {
        // 401 gets the wrong-credentials text. The lock, maintenance, payment, expiry, quota,
        // disabled, unavailable and busy codes all share the account-locked text. Any other code
        // shows getMessage.
        if (errorStatusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
            return StringUtil.getString(R.string.net_error_wrong_username_password);
        } else if (errorStatusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.ACCOUNT_UNDER_MAINTENANCE.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.PAYMENT_LOCK.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.EXPIRED_LOCK.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.QUOTA_LOCK.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.ACCOUNT_DISABLED.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.SERVICE_UNAVAILABLE.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else if (errorStatusCode == JottaStatusTypes.SERVER_BUSY.getStatusCode()) {
            return StringUtil.getString(R.string.account_locked_msg);
        } else {
            return getMessage();
        }
    }
}
