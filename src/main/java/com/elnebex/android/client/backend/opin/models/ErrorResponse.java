/*
 * Models an error body from the backend and parses it from an OkHttp ResponseBody with Gson.
 */
package com.elnebex.android.client.backend.opin.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elnebex.android.client.logging.JottaLog;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ErrorResponse {

    @SerializedName("VERSION")
    public String version;
    public String message;
    @SerializedName("x_id")
    public String xid;
    public int responseCode;
    public String errorId;

    /**
     * Reading the body consumes it, and it can only be read once. A failed read returns null,
     * while a Gson parse failure propagates to the caller.
     */
    public static ErrorResponse parseErrorBody(ResponseBody errorBody) {
        ErrorResponse errorResponse = null;
        try {
            String errorString = errorBody.string();
            JottaLog.d("Error JSON: " + errorString);
            errorResponse = new Gson().fromJson(errorString, ErrorResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorResponse;
    }

    /**
     * Valid only when both x_id and message were present; the other fields are not checked.
     */
    public boolean isValid() {
        return xid != null && message != null;
    }
}
