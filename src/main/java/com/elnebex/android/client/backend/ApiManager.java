/*
 * Builds each API client on first use and caches it in a static field for reuse. All clients share
 * one User-Agent interceptor, one token interceptor and one authenticator, created when this class
 * loads. The auth client gets only the User-Agent interceptor. The customer and file-service
 * clients also get the token interceptor and the authenticator, so their failed authorisations go
 * through the same token refresh.
 */
package com.elnebex.android.client.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.backend.auth.JottaAuthenticator;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.backend.jfs.services.JFSClient;
import com.elnebex.android.client.backend.jpapi.JPApi;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.backend.jpapi.services.CustomerApiClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ApiManager holds references to different api clients. (OkHttp3 Client, ...)
 */
public class ApiManager {

    /**
     * Each stays null until its getter first runs, then the same instance is returned for the rest
     * of the process.
     */
    private static AuthApiClient mAuthApiClient;
    private static CustomerApiClient mCustomerApiClient;
    private static JFSClient mJFSClient;
    /**
     * Created when the class is first loaded, so the User-Agent text is fixed from whatever app
     * context exists at that moment.
     */
    private static UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor();
    private static TokenInterceptor tokenInterceptor = new TokenInterceptor();
    /**
     * Passed to the customer and file-service clients but not to the auth client, whose calls are
     * the ones used to register, log in and refresh.
     */
    private static JottaAuthenticator mAuthenticator = new JottaAuthenticator();

    /**
     * Get or build an AuthApiClient instance.
     */
    public static AuthApiClient authApiClient() {
        if (mAuthApiClient == null) {
            mAuthApiClient = JPApi.createAuthApiClient(userAgentInterceptor);
        }
        return mAuthApiClient;
    }

    /**
     * Get or build a CustomerApiClient instance
     */
    public static CustomerApiClient customerApiClient() {
        if (mCustomerApiClient == null) {
            mCustomerApiClient = JPApi.createCustomerApiClient(userAgentInterceptor, mAuthenticator, tokenInterceptor);
        }
        return mCustomerApiClient;
    }

    /**
     * Get or build a JFSClient instance
     */
    public static JFSClient jfsClient() {
        if (mJFSClient == null) {
            mJFSClient = JFS.createJFSClient(userAgentInterceptor, mAuthenticator, tokenInterceptor);
        }
        return mJFSClient;
    }

    /**
     * An interceptor that fetches application info for the User-Agent header field.
     */
    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        /**
         * Builds the header value once per instance. Without a context, or when the package lookup
         * fails, the value is the bare name with no version or build part.
         */
        UserAgentInterceptor() {
            String elnebex = "Elnebex Android";
            String name = elnebex;
            Context context = ElneBexApp.getAppContext();
            if (context != null) {
                try {
                    String packageName = context.getPackageName();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    String version = pInfo.versionName;
                    int versionCode = pInfo.versionCode;
                    // For example, versionName 1.2, versionCode 42 and package com.example.app
                    // give "Elnebex Android/1.2 (com.example.app; build: 42)".
                    name += "/" + version + " (" + packageName + "; build: " + versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    // The concatenation runs only after both lookups succeed, so on failure the
                    // name has not been changed yet and stays the bare name.
                    name = elnebex;
                    e.printStackTrace();
                }
            }
            userAgent = name;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // header() replaces any User-Agent already on the request rather than adding a second
            // one.
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }
}
