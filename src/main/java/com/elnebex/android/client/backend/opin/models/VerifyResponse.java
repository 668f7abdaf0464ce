package com.elnebex.android.client.backend.opin.models;

import com.google.gson.annotations.SerializedName;

/**
 * The id of the SMS code verification that verifyNumber started.
 */
public class VerifyResponse {

    @SerializedName("verification_id")
    public String verificationId;
}
