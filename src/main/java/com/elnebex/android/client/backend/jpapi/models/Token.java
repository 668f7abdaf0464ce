/*
 * Gson fills a Token from the token endpoint's JSON, matching the snake_case keys.
 */
package com.elnebex.android.client.backend.jpapi.models;

import com.google.gson.annotations.SerializedName;

public class Token {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns expires_in unchanged, as the server sent it; nothing here adds it to the current
     * time.
     */
    public long getExpirationTime() {
        return expiresIn;
    }
}
