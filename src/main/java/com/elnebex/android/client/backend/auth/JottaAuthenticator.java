package com.elnebex.android.client.backend.auth;

import android.util.Log;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/****************************************************************************
 * An Authenticator for Elnebex.
 *
 ****************************************************************************/
public class JottaAuthenticator implements Authenticator {

    /**
     * Name for logging
     */
    public static final String TAG = "JpAuthenticator";

    /**
     * Everything that says debug is only applicable when this is set to true
     */
    private static final boolean LOG_DEBUG = true;

    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
        if (LOG_DEBUG) {
            Log.d(TAG, "authenticate: " + response.code() + "\u00A0@ " + response);
        }

        Request failedRequest = response.request();

        if (LOG_DEBUG) {
            Log.d(TAG, "authenticate: failedRequest=" + failedRequest);
            Log.d(TAG, "authenticate: failedRequest.headers=" + failedRequest.headers().names());
        }

        // Get the token
        TokenManager tokenMngr = TokenManager.getInstance();
        String accessToken = tokenMngr.getAccessToken();
        String newToken = "Bearer " + accessToken;

        // Check if access token has expired. A request that carried an older token is sent again
        // with the one another request has refreshed meanwhile.
        boolean tokenExpired = newToken.equals(failedRequest.header("Authorization"))
                && (response.code() == 401 || tokenMngr.tokenExpired());
        if (LOG_DEBUG) {
            Log.d(TAG, "authenticate: tokenExpired=" + (tokenExpired ? "true" : "false"));
            Log.d(TAG, "authenticate: accessToken=" + (accessToken != null ? "<set>" : "null"));
        }

        // Refresh the authentication token if necessary
        if (accessToken == null || tokenExpired) {
            // If there is a request already working on fetching a new access token, we give up
            // by just returning null.
            if (tokenMngr.isRefreshInProgress()) {
                return null;
            }

            // We'll get a new access token
            tokenMngr.setRefreshInProgress(true);
            // The finally block clears the flag even when refreshAccessToken throws; otherwise
            // every later 401 would give up at the check above.
            try {
                accessToken = tokenMngr.refreshAccessToken();
                if (LOG_DEBUG) {
                    Log.d(TAG, "authenticate: resulting access token=" + (accessToken != null ? "<set>" : "null"));
                }

                if (accessToken != null) {
                    newToken = "Bearer " + accessToken;
                }
            } finally {
                tokenMngr.setRefreshInProgress(false);
            }
            if (LOG_DEBUG) {
                Log.d(TAG, "authenticate: token refreshed=" + (accessToken != null));
            }

            // Returning null makes OkHttp stop and hand this 401 response to the caller, since the
            // refresh produced no token.
            if (accessToken == null) {
                if (LOG_DEBUG) {
                    Log.d(TAG, "Access-token is null. Activating offline mode.");
                }
                return null;
            }
        }

        // If the failed request already carried this exact token, retrying would fail the same
        // way, so returning null stops the retry loop.
        if (!newToken.equals(response.request().header("Authorization"))) {
            // Build new request with updated Authorization header field.
            return response.request().newBuilder()
                    .removeHeader("Authorization")
                    .addHeader("Authorization", newToken)
                    .build();
        }
        // No changes, don't proceed
        return null;
    }
}
