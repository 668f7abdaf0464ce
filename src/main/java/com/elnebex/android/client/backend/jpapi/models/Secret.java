package com.elnebex.android.client.backend.jpapi.models;

import com.google.gson.annotations.SerializedName;

/**
 * The client id and secret that registering this install gives.
 */
public class Secret {

    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
