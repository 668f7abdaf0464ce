/*
 * Subclass of the http-request library's request whose factories return this type, so authHeader
 * can chain straight onto get or post.
 */
package com.elnebex.android.client.communicate.kevinsawicki;

import com.elnebex.android.client.backend.auth.TokenManager;

/**
 * The http-request library's request, with the user's access token as header.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_POST);
    }

    /**
     * Adds "Authorization: Bearer &lt;access token&gt;".
     */
    public HttpRequest authHeader() {
        // The token is read from the TokenManager singleton at call time. If it is null, string
        // concatenation sends the value as "Bearer null".
        authorization("Bearer " + TokenManager.getInstance().getAccessToken());
        return this;
    }
}
