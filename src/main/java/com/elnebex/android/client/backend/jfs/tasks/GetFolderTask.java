/*
 * Fetches a folder listing from the server on a background thread and returns it as UploadListItem
 * objects. doInBackground splits off the query string for a few known path shapes and builds the
 * request URL through HttpPath. It parses the XML reply with a trash flag and passes the parsed
 * list through filterResult, which subclasses override to filter or reorder. The default
 * filterResult sorts device listings by sortOrder.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.HttpPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Response;

public class GetFolderTask extends
        AsyncTask<Void, Void, List<UploadListItem>> {

    public static final String TAG = GetFolderTask.class.getSimpleName();

    /**
     * Absolute path of the folder to list, which may carry a query string.
     */
    private String path;

    protected GetFolderTask(String path) {
        this.path = path;
    }

    @Override
    protected List<UploadListItem> doInBackground(Void... param) {
        String additionalArg ="";
        String URIPath = path;
        String username = SettingManager.getInstance().getUsername();
        // Query arguments are split off so only the path gets encoded
        if(URIPath.contains("Latest?sort") || URIPath.contains("Jotta/Trash?") || URIPath.contains(username + "?") ){
            String[] args = URIPath.split("\\?");
            URIPath = args[0];
            additionalArg = "?" + args[1];
        }
        String URLPath;
        // Computed after the split, so the query string plays no part in the check. The flag is
        // passed on to parseXmlData.
        boolean isTrash = URIPath.contains("Jotta/Trash");

        // Starts empty, so a failed request or a missing body returns an empty list rather than
        // null.
        List<UploadListItem> listing = new ArrayList<UploadListItem>();
        InputStream xmlFolderListing = null;
        try {
            HttpPath httpPath = new HttpPath(URIPath);
            URLPath = httpPath.constructURI().toString() + additionalArg;
            Log.d(TAG, "doInBackground: URL: " + URLPath + ", isTrash: " + isTrash );
            Log.d(TAG, "--> REQUEST: " + URLPath);
            Response<ResponseBody> response = ApiManager.jfsClient()
                    .getRequest(URLPath)
                    .execute();
            Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
            // Either body holds the pooled connection until it is closed.
            try (ResponseBody entity = response.body(); ResponseBody errorBody = response.errorBody()) {
                if(entity != null) {
                    xmlFolderListing = entity.byteStream();
                    JottaXmlParser parser = new JottaXmlParser();
                    Document dom = parser.parseInputStream(xmlFolderListing);
                    listing = filterResult(parser.parseXmlData(dom, isTrash));
                }
            } catch(IllegalArgumentException e){
                Log.d(TAG, "doInBackground: Invalid URL");
            }
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }
        return listing;
    }

    protected List<UploadListItem> filterResult(List<UploadListItem> resultT) {
        // Only the first element is checked. A list starting with a DeviceInfo is sorted in place
        // by ascending sortOrder, so 3, 1, 2 becomes 1, 2, 3. Other lists keep the parser's order.
        if(resultT.size() > 0) {
            UploadListItem element = resultT.get(0);
            if (element instanceof DeviceInfo) {
                Collections.sort(resultT, new Comparator<UploadListItem>() {
                    @Override
                    public int compare(UploadListItem uploadListItem, UploadListItem t1) {
                        int o1 = uploadListItem.sortOrder;
                        int o2 = t1.sortOrder;
                        // Compares the values instead of subtracting them, so extreme sortOrder
                        // values cannot overflow.
                        return o1 > o2 ? 1 : (o1 == o2 ? 0 : -1);
                    }
                });
            }
        }
        return resultT;
    }
}
