/*
 * Builds the Retrofit client for the JFS API and forms absolute URLs under BASE_URL for the
 * current user's folders. createJFSClient puts logging, user-agent and token interceptors and an
 * authenticator into one OkHttpClient with a Gson converter. userUrl and deviceUrl read the
 * username from SettingManager on each call, so they follow whoever is signed in at that moment.
 */
package com.elnebex.android.client.backend.jfs;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jfs.services.JFSClient;
import com.elnebex.android.client.setting.SettingManager;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JFS {
    public static final String BASE_URL = "https://jfs.elnebex.com/jfs/";

    public static JFSClient createJFSClient(ApiManager.UserAgentInterceptor userAgentInterceptor, Authenticator authenticator, TokenInterceptor tokenInterceptor) {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Bodies are not logged, as they can carry auth tokens
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // OkHttp runs application interceptors in the order they are added, so logging sees each
        // call before the user-agent and token interceptors run. OkHttp consults the authenticator
        // when a response comes back 401.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(tokenInterceptor)
                .authenticator(authenticator).build();

        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.client(httpClient)
                .baseUrl(BASE_URL)
                .build();
        return retrofit.create(JFSClient.class);
    }

    /**
     * Generates the absolute url of the current user's root folder.
     */
    public static String userUrl() {
        return BASE_URL + SettingManager.getInstance().getUsername();
    }

    /**
     * Generates the absolute url of the given device of the current user.
     */
    public static String deviceUrl(String deviceName) {
        // Plain concatenation with no encoding: username "demo" and device "Phone" give BASE_URL +
        // "demo/Phone".
        return userUrl() + "/" + deviceName;
    }

}
