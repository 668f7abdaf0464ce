package com.elnebex.android.client.exception;

/**
 * Represents status codes returned from the Jotta server.
 */
public enum JottaStatusTypes {
    UNAUTHORIZED(401, "Unauthorized"),
    CONFLICT(409, "Conflict"),
    PAGE_NOT_FOUND(404, "Page not found."),
    BAD_REQ_MISSING_MP(400, "Bad request"),
    UNSUPPORTED(431, "Unsupported."),
    SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    SERVER_BUSY(430, "Server is busy."),
    SC_INSUFFICIENT_STORAGE(507, "Account has insufficient storage available."),
    /**
     * Same phrase as SC_INSUFFICIENT_STORAGE, but a distinct code.
     */
    INSUFFICIENT_STORAGE(460, "Account has insufficient storage available."),
    ACCOUNT_DISABLED(470, "Account disabled"),
    SC_LOCKED(423, "Account is locked."),
    ACCOUNT_UNDER_MAINTENANCE(471, "Account temporary lock for maintenance"),
    PAYMENT_LOCK(480, "Account has missing payment"),
    EXPIRED_LOCK(482, "Account expired"),
    QUOTA_LOCK(484, "Account exceeds quota limit");

    private final int code;
    private final String reason;

    JottaStatusTypes(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * Gets the reason phrase associated with this status code, for example "Service Unavailable".
     * 
     * @return The reason phrase.
     */
    public String getReasonPhrase() {
        return this.toString();
    }

    /**
     * Gets the code for this status code.
     * 
     * @return The status code.
     */
    public int getStatusCode() {
        return code;
    }

    /**
     * Returns a String representation of this status code.
     * 
     * @return a String representation of this status code.
     */
    @Override
    public String toString() {
        return reason;
    }

    /**
     * Returns a StatusCode for the specified int value.
     * 
     * @param statusCode
     *            the status code.
     * @return A StatusCode for the int value.
     */
    public static JottaStatusTypes fromStatusCode(final int statusCode) {
        for (JottaStatusTypes s : JottaStatusTypes.values()) {
            if (s.getStatusCode() == statusCode) {
                return s;
            }
        }
        return null;
    }
}
