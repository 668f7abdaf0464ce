/*
 * Creates or refreshes a device on the server by posting a form to the device URL on a background
 * thread, then stores the returned SID and device name in SettingManager. doInBackground maps
 * locked, out-of-storage and unauthorized status codes to exceptions. For the locked and
 * unauthorized codes it also flags the matching state on NetworkStateReceiver. Each exception
 * reaches the subclass's handleError through postError. A response with a body is parsed as device
 * XML and returned as a DeviceInfo, and every other outcome returns null.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * AsyncTask class to create/update the a device on elnebex server.
 * <p/>
 * The result is the device as a DeviceInfo object, with information as the SID.
 */
public abstract class CreateUpdateDeviceTask extends AsyncTask<Void, Void, DeviceInfo> {

    public static final String TAG = CreateUpdateDeviceTask.class.getSimpleName();
    
    /**
     * Sent in the URL path and saved as the current device name once a response body has been
     * parsed.
     */
    private String deviceName;
    
    /**
     * 
     * @param deviceName name of the device to create or update
     */
    public CreateUpdateDeviceTask(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Do the HTTP request of creates or updates a device at the server.
     */
    @Override
    protected DeviceInfo doInBackground(Void... path) {

        DeviceInfo deviceInfo = null;
        
        String url = JFS.deviceUrl(deviceName);

        // The form carries type=android and the device CID from DeviceUtils.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("type", "android");
        parameters.put("cid", DeviceUtils.getCID());

        try {
            Log.d(TAG, "--> REQUEST: " + url);
            
            Call<ResponseBody> deviceApiCall = ApiManager.jfsClient().postForm(url,parameters);
            
            
            Response<ResponseBody> response = deviceApiCall.execute();
            Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
            int statusCode = response.code();
            // Either body holds the pooled connection until it is closed.
            try (ResponseBody entity = response.body(); ResponseBody errorBody = response.errorBody()) {

                // The status checks come before the body check because Retrofit leaves body() null
                // for non-2xx codes. Without them, these statuses would fall into the generic
                // HttpNetworkException branch.
                if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                    NetworkStateReceiver.setAccountLocked();
                    postError(new AccountLockedException());
                    return null;
                } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()
                        || statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                    postError(new AccountOutOfSpaceException());
                    return null;
                } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                    NetworkStateReceiver.setAuthErrorState();
                    postError(new AuthorizationException());
                    return null;
                } else if(entity != null) {
                    InputStream xmlDeviceInfoResponse = entity.byteStream();

                    JottaXmlParser parser = new JottaXmlParser();
                    Document dom = parser.parseInputStream(xmlDeviceInfoResponse);
                    // The device node is taken as the document's first child, and its SID is saved
                    // before the device name is compared below.
                    deviceInfo = parser.getInfoFromDeviceNode(dom.getFirstChild());
                    SettingManager.getInstance().setSID(deviceInfo.sid);

                    // check if current device
                    String preDeviceName = SettingManager.getInstance().getDeviceName();
                    SettingManager.getInstance().setDeviceName(deviceName);
                    if(!deviceName.equals(preDeviceName)){
                        // set so the sync folders will be created for this new device
                        SettingManager.getInstance().setCurrentDeviceInited(false);
                    }
                    return deviceInfo; // suceeded, return parsed device info
                } else {
                    // Reached for any other status that brings no body, such as 404 or 500,
                    // because no earlier branch matched it.
                    postError(new HttpNetworkException(url, statusCode));
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        }
        return null;
    }
    
    /**
     * Implemented by subclasses. Within this class it is reached only through postError, so it
     * runs on the main thread.
     */
    protected abstract void handleError(Exception e);

    /**
     * handleError shows dialogs, so it is handed to the main thread.
     */
    private void postError(final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleError(e);
            }
        });
    }

}
