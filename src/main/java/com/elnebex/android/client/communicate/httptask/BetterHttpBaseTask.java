/*
 * Runs an authenticated HTTP call in the background and turns its outcome into either a result or
 * a stored exception. Subclasses implement run, which builds requests through makeGetRequest or
 * makePostRequest; these set timeouts, send the request and turn any status outside acceptedCodes
 * into a typed exception. doInBackground counts each attempt and hands any failure to retry, which
 * calls doInBackground again for retryable cases until tryCount passes MAX_DEFAULT_RETRIES.
 * onPostExecute then calls handleException or handleResult, depending on whether the last attempt
 * left exception set. abortAndCancel can cut off the request held in __currentRequest.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Base task for authenticated HTTP requests, with status code handling and retries.
 */
public abstract class BetterHttpBaseTask<ResultT, ParameterT> extends
        JottaAsyncTask<ParameterT, Object, ResultT> {

    /**
     * Read and connect timeouts start at 60 000 ms. Callers can change them on each task before a
     * request is built.
     */
    public static final int DEFAULT_TIMEOUT_MS = 60 * 1000;
    public int TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    public int CON_TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    /**
     * Only these statuses, 200 and 201 by default, count as success. Any other status makes both
     * request helpers throw, and subclasses may replace the array.
     */
    protected Integer[] acceptedCodes = {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED};
    /**
     * An HttpNetworkException whose status is in this list, 404 or 500 by default, gets another
     * attempt in retry.
     */
    protected Integer[] retryCodes = {HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_INTERNAL_ERROR};
    /**
     * Cause messages, compared in lower case, for which an HttpRequestException is not retried.
     */
    protected String[] dontRetryExceptionMessages = {"", ""};
    /**
     * Maximum number of retry attempts.
     */
    protected int MAX_DEFAULT_RETRIES = 3;
    /**
     * Set by a failed attempt and cleared at the start of each attempt, so a later success leaves
     * it null.
     */
    protected Exception exception = null;
    public ParameterT parameterT;
    /**
     * Counts attempts across the nested doInBackground calls. Nothing resets it.
     */
    private int tryCount = 0;
    protected HttpRequest __currentRequest = null;

    protected BetterHttpBaseTask(ParameterT parameterT) {
        this.parameterT = parameterT;
    }

    protected BetterHttpBaseTask(ParameterT parameterT, int priority) {
        super(priority);
        this.parameterT = parameterT;
    }

    protected BetterHttpBaseTask(ParameterT parameterT, Boolean isBackGroundTask) {
        super(isBackGroundTask);
        this.parameterT = parameterT;
    }

    public ParameterT getParameterT() {
        return parameterT;
    }

    protected HttpRequest makeGetRequest(String url) throws HttpNetworkException {
        return makeGetRequest(url, false);
    }

    /**
     * request.code() performs the exchange, so timeouts and caching must be set on the connection
     * before it. With ingnoreAuthFail true, an UNAUTHORIZED status still throws
     * AuthorizationException but does not set the auth error state.
     */
    HttpRequest makeGetRequest(String url, boolean ingnoreAuthFail) throws HttpNetworkException {
        HttpRequest request = HttpRequest.get(url).authHeader();
        this.__currentRequest = request;
        request.userAgent(MyApplicationAbstract.USER_AGENT);
        request.accept("application/xml");

        final HttpURLConnection connection = request.getConnection();
        connection.setConnectTimeout(CON_TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // Failures while connecting or reading the status are not caught here. They leave as
        // HttpRequest.HttpRequestException, and retry inspects their cause.
        int statusCode = request.code();
        JottaLog.w("GET REQ   --->URL:" + url);
        JottaLog.w("GET Status code:" + statusCode);
        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);
        // The set is rebuilt from acceptedCodes on each call, so subclass changes take effect at
        // once. A locked status marks the account locked, and both storage codes mean out of
        // space. Anything else becomes an HttpNetworkException carrying the url and status, which
        // retry may repeat.
        if (new HashSet<Integer>(Arrays.asList(acceptedCodes)).contains(statusCode) == false) {
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                if (!ingnoreAuthFail) {
                    NetworkStateReceiver.setAuthErrorState();
                }
                throw new AuthorizationException();
            } else {
                throw new HttpNetworkException(url, statusCode);
            }
        }
        return request;
    }

    /**
     * Same status handling as makeGetRequest, but without a user agent or accept header. The auth
     * error state is always set on an UNAUTHORIZED status.
     */
    HttpRequest makePostRequest(String url) throws HttpNetworkException {
        HttpRequest request = HttpRequest.post(url).authHeader();
        this.__currentRequest = request;

        final HttpURLConnection connection = request.getConnection();
        connection.setConnectTimeout(CON_TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // If the exchange itself fails, the error is only logged and the status stays -1. That is
        // not an accepted code, so the checks below still throw.
        int statusCode = -1;
        try {
            statusCode = request.code();
        } catch (HttpRequest.HttpRequestException e) {
            JottaLog.ex(e);
        }
        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);
        if (new HashSet<Integer>(Arrays.asList(acceptedCodes)).contains(statusCode) == false) {
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                NetworkStateReceiver.setAuthErrorState();
                throw new AuthorizationException();
            } else {
                throw new HttpNetworkException(url, statusCode);
            }
        }
        return request;
    }

    protected abstract void handleResult(ResultT result);

    protected abstract void handleException();

    protected abstract ResultT run(ParameterT... params) throws Exception;

    @Override
    protected ResultT doInBackground(final ParameterT... params) {
        ResultT result = null;
        try {
            exception = null;
            tryCount += 1;
            result = run(params);
        } catch (Exception e) {
            JottaLog.ex(e);
            exception = e;
        } finally {
            this.__currentRequest = null;
        }
        return retry(result, params);
    }

    /**
     * Picks by exception type whether to try again. A nested attempt's return value replaces
     * result, and its exception, or null, is what onPostExecute sees. Types matched by no branch
     * are kept without another attempt.
     */
    private ResultT retry(ResultT result, ParameterT... params){
        if (exception != null) {
            if (tryCount > MAX_DEFAULT_RETRIES) {
                // retries exhausted, keep the exception
            } else {
                if (exception instanceof HttpNetworkException) {
                    HttpNetworkException e = (HttpNetworkException) exception;
                    if (new HashSet<Integer>(Arrays.asList(retryCodes)).contains(e.getErrorStatusCode())) {
                        result = doInBackground(params);
                    }
                } else if (exception instanceof HttpRequest.HttpRequestException) {
                    HttpRequest.HttpRequestException e = (HttpRequest.HttpRequestException) exception;
                    Exception cause = e.getCause();
                    // An HttpRequestException without a cause is not retried.
                    if (cause != null) {
                        if (cause instanceof SocketTimeoutException) {
                            try {
                                this.abortAndCancel();
                            } catch (Exception ex) {
                                //ignore ...
                                JottaLog.e("Ignoring cancel exception... ", ex);
                            }
                        } else {
                            // A null message gets a placeholder so toLowerCase can run. Messages
                            // listed in dontRetryExceptionMessages stop further attempts.
                            String msg = cause.getMessage();
                            if (msg == null) {
                                msg = "NULL";
                            }
                            if (new HashSet<String>(Arrays.asList(dontRetryExceptionMessages)).contains(msg.toLowerCase())) {
                                //no retry!
                            } else {
                                result = doInBackground(params);
                            }
                        }
                    }
                } else if (exception instanceof SocketTimeoutException) {
                    result = doInBackground(params);
                } else if (exception instanceof ConnectTimeoutException) {
                    result = doInBackground(params);
                } else if (exception instanceof DownloadedFileSizeMismatchException) {
                    // With tryCount at the limit, the next attempt pushes it past
                    // MAX_DEFAULT_RETRIES. A size mismatch therefore gets exactly one more try,
                    // whatever count was reached.
                    tryCount = MAX_DEFAULT_RETRIES;
                    result = doInBackground(params);
                } else if (exception instanceof UpdateDbTaskFailedException) {
                    //retry when the local Db update failed
                    result = doInBackground(params);
                } else if (exception instanceof HttpRetryException) {
                    result = doInBackground(params);
                } else if (exception instanceof PostProcessResultException) {
                    //Game over!!!
                    JottaLog.e("Processing error:" + exception.getMessage(), exception);
                } else if (exception instanceof PreProcessUploadException) {
                    //Game over!!!
                    JottaLog.e("Processing error:" + exception.getMessage(), exception);
                }
            }

        }
        return result;
    }

    /**
     * The exception left by the final attempt picks the subclass hook. On failure the result is
     * not passed on.
     */
    @Override
    protected void onPostExecute(final ResultT result) {

        if (exception != null) {
            handleException();
        } else {
            handleResult(result);
        }
    }

    public void execute() {
        // parameterT is the only element of params, so run receives it as params[0].
        executeOnExecutor(JottaAsyncTask.SERIAL_EXECUTOR, parameterT);
    }

    public boolean isRunning() {
        return getStatus().equals(JottaAsyncTask.Status.RUNNING);
    }

    /**
     * Acts only while a request is attached. It drops the connection, ignoring disconnect errors,
     * then calls cancel(true).
     */
    public void abortAndCancel() {
        if (this.__currentRequest != null && this.__currentRequest.getConnection() != null) {
            try {
                this.__currentRequest.getConnection().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cancel(true);
        }
    }
}
