/*
 * Retrofit calls resolved against the Retrofit instance's base URL, each posting url-encoded form
 * fields. register yields the client id and secret that every token call sends back, along with a
 * grant_type string the caller picks.
 */
package com.elnebex.android.client.backend.jpapi.services;

import com.elnebex.android.client.backend.jpapi.models.Secret;
import com.elnebex.android.client.backend.jpapi.models.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * OAuth calls. A token call that needs a one-time code answers with no token and the
 * X-ElneBex-OTP header; the code goes back in the same header.
 */
public interface AuthApiClient {

    /**
     * The cid is sent as given; the answer's client_id and client_secret fill a Secret.
     */
    @FormUrlEncoded
    @POST("register")
    Call<Secret> register(@Field("cid") String cid);

    /**
     * Password grant: the user's credentials travel in the body beside the client's id and secret.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Token> getToken(@Field("grant_type") String grantType,
                         @Field("client_id") String clientId,
                         @Field("client_secret") String clientSecret,
                         @Field("username") String username,
                         @Field("password") String password);

    /**
     * Same form as getToken; Retrofit leaves the header out when otpCode is null.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Token> getTokenWithOTP(@Field("grant_type") String grantType,
                                @Field("client_id") String clientId,
                                @Field("client_secret") String clientSecret,
                                @Field("username") String username,
                                @Field("password") String password,
                                @Header("X-ElneBex-OTP") String otpCode);

    /**
     * Trades a refresh token for a new Token at the same path, without username or password.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Token> refreshToken(@Field("grant_type") String grantType,
                             @Field("client_id") String clientId,
                             @Field("client_secret") String clientSecret,
                             @Field("refresh_token") String refreshToken);
}
