package com.elnebex.android.client.backend.opin.models;

/**
 * The username of the account a signup created.
 */
public class SignupResponse {

    public String username;
}
