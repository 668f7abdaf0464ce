/*
 * Builds form-encoded POST bodies for subclasses and links their result and failure hooks to the
 * base task. getPostBody asks the subclass for a parameter map and encodes it as UTF-8 form data,
 * or returns null when there is nothing to send.
 */
package com.elnebex.android.client.communicate.httptask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class BetterHttpPostTask<ResultT> extends
		BetterHttpBaseTask<ResultT, Object> {

	/** Default content type for POST parameters. */
	protected static final String DEFAULT_POST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset="
			+ "UTF-8";
	
	/** Default post params encoding (UTF-8). */
	protected static final String DEFAULT_POST_PARAMS_CHAR_ENCODING = "UTF-8";

	/**
	 * parameterT is null, so run receives a single null parameter.
	 */
	protected BetterHttpPostTask() {
		super(null);
	}

	@Override
	protected void handleResult(ResultT resultT) {
		onResultReady(resultT);
	}

	@Override
	protected void handleException() {
		onFail(exception);
	}

	public abstract void onResultReady(ResultT resultT);

	public abstract void onFail(Exception e);

	protected abstract Map<String, String> getPostParams();

	public byte[] getPostBody() throws Exception {
		// Convert the parameters into a byte array.
		Map<String, String> params = getPostParams();
		byte[] postBody = null;
		// A null or empty map yields null, not an empty array.
		if ((params != null) && (params.size() > 0)) {
			postBody = encodePostParameters(params, DEFAULT_POST_PARAMS_CHAR_ENCODING);
		}
		return postBody;	
	}
	
	/**
     * Converts <code>params</code> into an application/x-www-form-urlencoded
     * encoded string.
     */
    private byte[] encodePostParameters(final Map<String, String> params,
              final String paramsEncoding) throws Exception {
        // Pairs follow the map's iteration order, and each one is followed by '&', so the body
        // ends with one. For {a=b c} the result is the bytes of a=b+c&.
        final StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (final UnsupportedEncodingException uee) {
            // UnsupportedEncodingException is wrapped in a plain Exception naming the encoding.
            throw new Exception("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
