/*
 * Builds Retrofit service clients with Gson conversion for two endpoints: an authentication client
 * and a customer client. Each call creates its own OkHttpClient and Retrofit instance, so clients
 * made by separate calls share nothing. Only the customer client gets the caller's token
 * interceptor and authenticator, so auth calls go out without them.
 */
package com.elnebex.android.client.backend.jpapi;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.backend.jpapi.services.CustomerApiClient;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JPApi {

    /**
     * Retrofit requires a base URL that ends in a slash, and relative paths in the service
     * interfaces resolve under these.
     */
    private static final String AUTH_BASE_URL = "https://api.cloudstore.example/auth/v1/";
    private static final String CUSTOMER_BASE_URL = "https://api.cloudstore.example/account/v1/";

    public static AuthApiClient createAuthApiClient(ApiManager.UserAgentInterceptor userAgentInterceptor) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Auth bodies carry credentials and tokens, so only request lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Application interceptors run in the order they are added, so the logger sees each
        // request before the user agent interceptor changes it.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(userAgentInterceptor);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = retrofitBuilder
                .client(okHttpClientBuilder.build())
                .baseUrl(AUTH_BASE_URL)
                .build();

        return retrofit.create(AuthApiClient.class);
    }

    public static CustomerApiClient createCustomerApiClient(ApiManager.UserAgentInterceptor userAgentInterceptor,
                                                            Authenticator authenticator,
                                                            TokenInterceptor tokenInterceptor) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs the headers and full bodies of customer requests and responses.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Interceptors run in this order: logging, then user agent, then token. OkHttp consults
        // the authenticator on 401 responses to build a retried request, and stops retrying when
        // it returns null.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(tokenInterceptor)
                .authenticator(authenticator);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = retrofitBuilder
                .client(okHttpClientBuilder.build())
                .baseUrl(CUSTOMER_BASE_URL)
                .build();

        return retrofit.create(CustomerApiClient.class);
    }

}
