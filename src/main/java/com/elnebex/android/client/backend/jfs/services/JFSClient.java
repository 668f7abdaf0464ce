/*
 * Retrofit calls that take the full address through @Url, so an absolute address replaces the base
 * URL; bodies come back unparsed as ResponseBody.
 */
package com.elnebex.android.client.backend.jfs.services;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Plain calls on whole JFS addresses; the answers are read as XML.
 */
public interface JFSClient {

    @GET
    Call<ResponseBody> getRequest(@Url String url);

    @GET
    Call<ResponseBody> getRequest(@Url String url, @QueryMap Map<String, String> parameters);

    /**
     * Each map entry becomes one url-encoded form field in the POST body.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> postForm(@Url String url, @FieldMap Map<String, String> fields);
}
