/*
 * Asks the server how many files one sync type's folder holds on a given device, on a background
 * thread. createURL maps the SyncType to a folder path under the device URL, and doInBackground
 * sends a GET there with mode=count. The XML reply is parsed into a MountPointCountResult. A
 * missing body, or an I/O or parse error, yields null.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

/*
 * AsyncTask class to request the amount of file on the folder on the elnebex server;
 */
public class GetServerFolderCountTask extends AsyncTask<Void, Void, MountPointCountResult> {

    public static final String TAG = GetServerFolderCountTask.class.getSimpleName();

    private String deviceName;
    /**
     * Protected so that subclasses can read which sync task the count was requested for.
     */
    protected SyncTaskInfo task;

    protected GetServerFolderCountTask(String deviceName, SyncTaskInfo task) {
        this.deviceName = deviceName;
        this.task = task;
    }

    @Override
    protected MountPointCountResult doInBackground(Void... voids) {

        MountPointCountResult result = null;
        InputStream xmlFolderListing;
        String url = createURL(deviceName, task.type);

        Map<String, String> parameters = new HashMap<String, String>();
        // This is the only query parameter, and the reply is read with getFileCount.
        parameters.put("mode", "count");

        try {
            Log.d(TAG, "--> REQUEST: " + url);
            Call<ResponseBody> folderCountApiCall = ApiManager.jfsClient().getRequest(url,parameters);
            Response<ResponseBody> response = folderCountApiCall.execute();

            Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
            // Either body holds the pooled connection until it is closed.
            try (ResponseBody entity = response.body(); ResponseBody errorBody = response.errorBody()) {
                if(entity!=null){
                    xmlFolderListing = entity.byteStream();
                    JottaXmlParser parser = new JottaXmlParser();
                    Document dom = parser.parseInputStream(xmlFolderListing);
                    result = parser.getFileCount(dom);
                }
            }
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String createURL(String deviceName, SyncType type) {
        String url;
        // CAMERA_UPLOADS is tested before isMediaType, so it always gets its own "Camera uploads"
        // folder whatever its media flag is.
        if (type == SyncType.CAMERA_UPLOADS) {
            String mp = "Camera uploads";
            url = JFS.deviceUrl(deviceName) + '/' + mp;
        } else if (type.isMediaType) {
            String mp = "Media";
            // Media types sit one level deeper, at deviceUrl + "/Media/" + the short name passed
            // through StringUtil.capitalize. Other types put that name directly under the device.
            url = JFS.deviceUrl(deviceName) + '/' + mp+'/' + StringUtil.capitalize(type.getShortName());
        } else {
            String mp = StringUtil.capitalize(type.getShortName());
            url = JFS.deviceUrl(deviceName) + '/' + mp;
        }
        return url;
    }
}
