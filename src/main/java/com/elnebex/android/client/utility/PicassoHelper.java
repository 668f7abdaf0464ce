package com.elnebex.android.client.utility;

import android.content.Context;
import android.os.StatFs;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Creates Picasso instance that is globally available
 *
 */
public class PicassoHelper {

    private static final String PICASSO_CACHE = "picasso-cache";
    private static final int MAX_DISK_CACHE_SIZE = 70 * 1024 * 1024;  // 70 MB
    private static final int MIN_DISK_CACHE_SIZE =  5 * 1024 * 1024;  // 5 MB

    // Holds the preinitialized instance of Picasso
    private static Picasso mPicasso;

    /**
     * Sets up Picasso to be ready for use during the lifetime of application
     *
     */
    public static void setup(Context context) {
        // Replaces any earlier instance. Calling setup again rebuilds the client with the token
        // current at that moment.
        mPicasso = createJottaPicasso(context);
    }

    /**
     * Returns Picasso that is setup to use the authentication token
     *
     */
    public static Picasso getPicasso() {
        // Throws until setup has run.
        if (mPicasso == null) {
            throw new RuntimeException("setup() must be called before getPicass()");
        }
        return mPicasso;
    }

    private static Picasso createJottaPicasso(Context context) {

        // Register interceptor that adds authentication token to header of all http requests
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(createBasicAuthInterceptor())
                .cache(createCache(context))
                .build();

        return new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .build();
    }

    /**
     * Because the header value is fixed here, requests keep sending the old token after it
     * changes, until setup is called again.
     */
    private static Interceptor createBasicAuthInterceptor() {
        // Get the authentication token once, at the time of calling, not at each request.
        SettingManager.getInstance();
        String token = TokenManager.getInstance().getAccessToken();
        final String auth = "Bearer "+token;
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Authorization", auth)
                        .build();
                return chain.proceed(newRequest);
            }
        };
    }

    /**
     * Configures the picasso disk cache, sized between the minimum and maximum limits.
     *
     */
    private static Cache createCache(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), PICASSO_CACHE);
        // Created first so that StatFs has an existing path to query.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        long size = MIN_DISK_CACHE_SIZE;
        try {
            // Calculate a size that represents 2% of the total disk
            StatFs info = new StatFs(cacheDir.getAbsolutePath());
            // The cast to long avoids int overflow on disks over 2 GB. Example: a 32 GB disk gives
            // about 655 MB, clamped to 70 MB; a 200 MB disk gives 4 MB, raised to 5 MB.
            size = (long) info.getBlockCount() * info.getBlockSize() / 50;
        } catch (IllegalArgumentException ignored) {
        }
        size = Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
        JottaLog.d("Picasso cache size: " + Utility.convertToStringRepresentation(size));
        return new Cache(cacheDir, size);
    }
}
