package com.elnebex.android.client.backend.jpapi.models;

/**
 * What every account answer may hold: the error the server gave, or null.
 */
public class BaseResponse {

    private String error;

    public String getError() {
        return error;
    }
}
