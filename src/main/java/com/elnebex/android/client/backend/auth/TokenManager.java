/*
 * Keeps the client credentials and the access and refresh tokens for the account, persisting them
 * in the default SharedPreferences behind one process-wide instance. createInstance must run
 * first: it reads or creates a per-install id used to register the client, and getInstance waits
 * until it exists. Login and refresh first make sure a client id and secret exist, registering if
 * needed. Then they call the auth API and store the returned token through ValueHolder. If no
 * refresh is possible, migrateOrLogout tries a stored username and password once, and otherwise
 * logs out and broadcasts an auth error. The authenticator relies on tokenExpired and the
 * refresh-in-progress flag to decide when to refresh.
 */
package com.elnebex.android.client.backend.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jpapi.models.Secret;
import com.elnebex.android.client.backend.jpapi.models.Token;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.PicassoHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Response;

/****************************************************************************
 * The TokenManager fetches and stores authentication-tokens.
 *
 ****************************************************************************/
public class TokenManager {

    /**
     * Name for logging
     */
    private static final String TAG = TokenManager.class.getSimpleName();

    /**
     * Grant type sent with username and password logins. The keys below are the SharedPreferences
     * keys that ValueHolder reads and writes, with UID holding the install id.
     */
    private static final String TOKEN_TYPE_PASSWORD = "PASSWORD";
    private static final String CLIENT_SECRET = "CLIENT_SECRET";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String TOKEN_TIME_VALID = "TOKEN_TIME_VALID";
    private static final String TOKEN_TIME = "TOKEN_TIME";
    private static final String UID = "UID";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String CLIENT_ID = "CLIENT_ID";

    private static final boolean LOG_DEBUG = true;
    /**
     * Set by createInstance and cleared by destroy; getInstance blocks while it is null.
     */
    private static TokenManager sTokenManager;

    private final AuthApiClient mAuthClient;
    private final ValueHolder mValueHolder;
    /**
     * Install id sent to the register call to obtain a client id and secret.
     */
    private final String mCid;
    /**
     * The authenticator sets this to true before a refresh and back to false in a finally block.
     * While it is true, other authenticate calls return null instead of starting a second refresh.
     */
    private boolean refreshInProgress;
    /**
     * Gates only the log line at the start of refreshAccessToken; the other logging uses
     * LOG_DEBUG.
     */
    private boolean debug = true;

    /**
     * Constructor, private.
     * Create an instance by calling {@link #createInstance(Context)} .
     */
    private TokenManager(@NonNull String cid, @NonNull SharedPreferences sharedPrefs) {
        mValueHolder = new ValueHolder(sharedPrefs);
        // The auth client comes from ApiManager, so creating this instance also builds that client
        // if it does not exist yet.
        mAuthClient = ApiManager.authApiClient();
        mCid = cid;
    }

    // Static methods

    /**
     * Create TokenManager instance
     *
     * @return instance for chainable calls
     */
    public static TokenManager createInstance(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A random UUID is generated only when none is stored, so later launches reuse the same
        // install id and the same registration.
        String cid = sharedPrefs.getString(UID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(UID, cid);
            editor.apply();
        }
        // Create token-manager
        sTokenManager = new TokenManager(cid, sharedPrefs);
        return sTokenManager;
    }

    /**
     * Destroy the one and only instance
     */
    static void destroy() {
        sTokenManager = null;
    }

    /**
     * Get instance
     *
     * @return The only TokenManager
     */
    public static TokenManager getInstance() {
        // Polls every 10 ms with no time limit until some thread has run createInstance. An
        // interrupt is only logged, and the waiting continues.
        while (sTokenManager == null) {
            try {
                Log.d(TAG, "getInstance: waiting for TokenManager to be created...");
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return sTokenManager;
    }

    // Public methods

    public String getAccessToken() {
        return mValueHolder.getAccessToken();
    }

    public boolean isLoggedOut() {
        // Reads SharedPreferences directly rather than the cache, so a logout is seen at once.
        return mValueHolder.isLoggedOut();
    }

    public void logout() {
        if (LOG_DEBUG) {
            Log.d(TAG, "Logging out...");
        }
        mValueHolder.logout();
    }

    public @Nullable
    String refreshAccessToken() throws IOException {
        // A 200 response with a body stores the new token and returns it. A 400 response, or a
        // missing refresh token, goes to migrateOrLogout. Any other code, a null body or an
        // UnknownHostException returns null and keeps the stored tokens. Other IOExceptions
        // propagate to the caller.
        String newAccessToken = null;
        if (debug) {
            Log.d(TAG, "refreshAccessToken: hasRefreshToken=" + (mValueHolder.getRefreshToken() != null));
        }

        // The refresh call sends the client id and secret, so they must be present before it runs.
        initClient();

        if (mValueHolder.getRefreshToken() != null) {
            try {
                // Get new token
                Call<Token> call = mAuthClient.refreshToken(
                        "REFRESH_TOKEN",
                        mValueHolder.getClientId(),
                        mValueHolder.getClientSecret(),
                        mValueHolder.getRefreshToken());

                Response<Token> response = call.execute();

                if (response.code() == 200) {
                    Token token = response.body();
                    if (token != null) {
                        mValueHolder.saveToken(token);
                        newAccessToken = mValueHolder.getAccessToken();
                        return newAccessToken;
                    } else {
                        if (LOG_DEBUG) {
                            Log.e(TAG, "Could not refresh token. Returned token is null...");
                        }
                    }
                } else if (response.code() == 400) {
                    // A 400 response is treated as a rejected refresh token and handled like a
                    // missing one.
                    return migrateOrLogout();
                }
                if (LOG_DEBUG) {
                    Log.d(TAG, "refreshAccessToken: Could not refresh token: " + response.code() + ": " + response.message());
                }
            } catch (UnknownHostException ex) {
                if (LOG_DEBUG) {
                    Log.d(TAG, "refreshAccessToken: Are you offline?");
                }
                newAccessToken = null;
            }
        } else {
            return migrateOrLogout();
        }
        return newAccessToken;
    }

    /**
     * Fetch OAuth-token for Elnebex.
     *
     * @param username the username of the Elnebex-account
     * @param password the password of the Elnebex-account
     * @param otpCode  the one-time-password
     * @return a network status code, 666 when a one-time-password is required,
     * or 400 when username or password is missing
     * @throws IOException if the request fails
     */
    public int getTokenWithUserCredentials(String username, String password, String otpCode) throws IOException {
        // When username or password is null, this default is returned without any network call.
        int statusCode = 400;
        if (username != null && password != null) {
            Response<Token> response;
            Token token;

            // Make sure client is initialized
            initClient();

            // Attempt login
            if (otpCode != null) {
                // Perform login with one-time-password
                Call<Token> loginCall = mAuthClient.getTokenWithOTP(
                        TOKEN_TYPE_PASSWORD,
                        mValueHolder.getClientId(),
                        mValueHolder.getClientSecret(),
                        username,
                        password,
                        otpCode);
                // Execute call
                response = loginCall.execute();
            } else {
                // Perform login with credentials
                Call<Token> loginCall = mAuthClient.getToken(
                        TOKEN_TYPE_PASSWORD,
                        mValueHolder.getClientId(),
                        mValueHolder.getClientSecret(),
                        username,
                        password);
                // Execute call
                response = loginCall.execute();
            }

            token = response.body();
            // No body means login failed; the X-ElneBex-OTP header marks that a one-time
            // password is needed, reported as 666.
            if (token == null) {
                if (LOG_DEBUG) {
                    Log.e(TAG, "Tried to get token. It returned: " + response.code() + ": " + response.message());
                }
                Headers headers = response.headers();
                // A response without a body, carrying the one-time-password header, is reported as
                // 666. Otherwise the raw status code is returned.
                if (headers != null && headers.get("X-ElneBex-OTP") != null) {
                    return 666;
                } else {
                    return response.code();
                }
            } else {
                mValueHolder.saveToken(token);
            }
            // A response that has a body returns its actual code. migrateOrLogout counts only 200
            // as success.
            statusCode = response.code();
        }
        return statusCode;
    }

    // Package-only methods

    synchronized boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    /**
     * Paired with isRefreshInProgress; only the authenticator calls it, around its refresh.
     */
    void setRefreshInProgress(boolean inProgress) {
        refreshInProgress = inProgress;
    }

    /**
     * Check if the OAuth-token has expired.
     *
     * @return true if access-token in ValueHolder has expired.
     */
    boolean tokenExpired() {
        // An unknown save time or lifetime (stored as 0) counts as expired. Example: saved at
        // 1,000,000 ms with a lifetime of 3600 gives an expiry of 1,000,000 + 3,600,000 =
        // 4,600,000 ms, valid until the clock passes that.
        boolean tokenExpired = true;
        long tokenTime = mValueHolder.getTokenTime();
        if (tokenTime == 0) {
            if (LOG_DEBUG) {
                Log.d(TAG, "tokenExpired: tokenTime not set.");
            }
        } else {
            long expiresIn = mValueHolder.getExpiresIn();
            if (expiresIn == 0) {
                if (LOG_DEBUG) {
                    Log.d(TAG, "tokenExpired: " + tokenTime);
                }
            } else {
                // The lifetime is in seconds and the save time in milliseconds, hence the factor
                // 1000.
                long timeOfExpiration = tokenTime + 1000 * expiresIn;
                long now = System.currentTimeMillis();
                if (timeOfExpiration < now) {
                    if (LOG_DEBUG) {
                        Log.d(TAG, "tokenExpired: timeOfExpiration(" + timeOfExpiration + ") < now");
                    }
                } else {
                    tokenExpired = false;
                }
            }
        }
        return tokenExpired;
    }

    @Override
    public String toString() {
        return "TokenManager{" +
                "accessToken='" + mValueHolder.getAccessToken() + "',\n" +
                "refreshToken='" + mValueHolder.getRefreshToken() + "',\n" +
                "clientId='" + mValueHolder.getClientId() + "'," +
                "clientSecret='" + mValueHolder.getClientSecret() + '\'' +
                '}';
    }

    // Private methods

    private String migrateOrLogout() {
        // Returns a fresh access token only when a stored username and password log in with a 200
        // response. Every other path logs out and returns null.
        String newAccessToken = null;
        if (SettingManager.getInstance().hasUsernameAndPassword()) {
            // This is old users that do not have a stored token, just password.
            try {
                Log.d(TAG, "doInBackground: MIGRATE PASSWORD TO TOKEN!");
                SettingManager mngr = SettingManager.getInstance();
                // No one-time password is sent, so an account that needs one gets 666 here and
                // falls through to logout.
                int resp = getTokenWithUserCredentials(mngr.getUsername(), mngr.getPassword(), null);
                if (resp == 200) {
                    // clear password
                    SettingManager.getInstance().setPassword("");
                    return getAccessToken();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // not working this time
            SettingManager.getInstance().setPassword("");
        }
        // Logging out clears the tokens, turns off all auto-store types and empties the upload
        // queue. The broadcast then tells any listening screen to close.
        logout();
        MyApplicationAbstract.getAppContext()
                .sendBroadcast(new Intent("AUTH_ERROR_KILL_ACTIVITY"));
        return newAccessToken;
    }

    /**
     * Registering only when the id or secret is missing keeps one registration per install across
     * refreshes and logins.
     */
    private void initClient() {
        // Are the client credentials missing?
        if (mValueHolder.getClientId() == null || mValueHolder.getClientSecret() == null) {
            // Get client_ID and client_SECRET
            registerClient();
        }
    }

    /**
     * A non-200 response is only logged; the body is still checked. If no secret arrives or an
     * IOException occurs, nothing is saved, so the next initClient call tries to register again.
     */
    private void registerClient() {
        // Prepare the call
        Call<Secret> call = mAuthClient.register(mCid);
        try {
            if (LOG_DEBUG) {
                Log.d(TAG, "registerClient: requesting from cid=" + mCid);
            }
            Response<Secret> response = call.execute();
            if (response.code() != 200) {
                if (LOG_DEBUG) {
                    Log.d(TAG, "registerClient: could not register client: " + response.code());
                }
            }
            Secret secret = response.body();
            if (secret != null) {
                if (LOG_DEBUG) {
                    Log.d(TAG, "registerClient: got secret");
                }
                mValueHolder.saveSecret(secret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Inner classes

    /**
     * Caches the token and client values and persists them in SharedPreferences.
     */
    private static class ValueHolder {

        /**
         * In the cached fields, null or 0 means "not loaded yet". A key absent from the
         * preferences is therefore read again on every call until a value is saved.
         */
        private final SharedPreferences mPrefs;
        private String mAccessToken;
        private String mRefreshToken;
        private String mClientId;
        private String mClientSecret;
        private long mTokenTime;
        private long mExpirationTime;

        ValueHolder(SharedPreferences sharedPrefs) {
            mPrefs = sharedPrefs;
        }

        String getAccessToken() {
            if (mAccessToken == null) {
                mAccessToken = mPrefs.getString(ACCESS_TOKEN, null);
            }
            return mAccessToken;
        }

        private String getRefreshToken() {
            if (mRefreshToken == null) {
                mRefreshToken = mPrefs.getString(REFRESH_TOKEN, null);
            }
            return mRefreshToken;
        }

        private String getClientId() {
            if (mClientId == null) {
                mClientId = mPrefs.getString(CLIENT_ID, null);
            }
            return mClientId;
        }

        private String getClientSecret() {
            if (mClientSecret == null) {
                mClientSecret = mPrefs.getString(CLIENT_SECRET, null);
            }
            return mClientSecret;
        }

        long getTokenTime() {
            if (mTokenTime == 0) {
                mTokenTime = mPrefs.getLong(TOKEN_TIME, 0);
            }
            return mTokenTime;
        }

        long getExpiresIn() {
            if (mExpirationTime == 0) {
                mExpirationTime = mPrefs.getLong(TOKEN_TIME_VALID, 0);
            }
            return mExpirationTime;
        }

        /**
         * The token time is the device clock at saving, not an issue time from the server.
         * tokenExpired measures the lifetime from this time.
         */
        private void saveToken(Token token) {
            if (token != null) {
                mRefreshToken = token.getRefreshToken();
                mAccessToken = token.getAccessToken();
                mTokenTime = System.currentTimeMillis();
                mExpirationTime = token.getExpirationTime();

                // Save to SharedPreferences
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(ACCESS_TOKEN, mAccessToken);
                editor.putString(REFRESH_TOKEN, mRefreshToken);
                editor.putLong(TOKEN_TIME, mTokenTime);
                editor.putLong(TOKEN_TIME_VALID, mExpirationTime);
                editor.apply();
            } else {
                Log.e(TAG, "saveToken: Token is null!");
            }
            // Runs even when the token is null, after any new values have been applied.
            PicassoHelper.setup(ElneBexApp.getAppContext());
        }

        boolean isLoggedOut() {
            return mPrefs.getString(ACCESS_TOKEN, null) == null;
        }

        /**
         * CLIENT_ID and CLIENT_SECRET stay in the preferences, while their cached copies are
         * cleared. The next read reloads them, so no new registration is needed after a logout.
         */
        void logout() {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(REFRESH_TOKEN);
            editor.remove(ACCESS_TOKEN);
            editor.remove(TOKEN_TIME);
            editor.remove(TOKEN_TIME_VALID);
            editor.apply();
            mAccessToken = null;
            mRefreshToken = null;
            mClientId = null;
            mClientSecret = null;
            JottaBackupPreferenceManager.disableAllAutoStoreTypes();
            UploadQueueProducerService.removeAllQueuedItems();
        }

        /**
         * Both values are cached and persisted together. initClient treats either one missing as a
         * reason to register again.
         */
        void saveSecret(Secret secret) {
            SharedPreferences.Editor editor = mPrefs.edit();
            mClientId = secret.getClientId();
            mClientSecret = secret.getClientSecret();
            editor.putString(CLIENT_ID, mClientId);
            editor.putString(CLIENT_SECRET, mClientSecret);
            editor.apply();
        }
    }
}
