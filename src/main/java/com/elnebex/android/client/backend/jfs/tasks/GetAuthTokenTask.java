/*
 * Requests a temporary token for the current user from the REST token endpoint on a background
 * thread and returns it as the task result. The XML reply is parsed into a username and token
 * pair. The token is accepted only when the pair has exactly two entries, the username matches the
 * signed-in user and the token is not empty. Any other reply, a missing body, or an I/O or parse
 * error yields null.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

/*
 * GetAuthTokenTask is used when login, to get the temporary tokens used in authorizing http request to other api
 * than the elnebex.com
 */
public class GetAuthTokenTask extends AsyncTask<Void,Void, String> {

    public static final String TAG = GetAuthTokenTask.class.getSimpleName();

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        // This endpoint lies under /rest/token, not under JFS.BASE_URL, so the full URL is built
        // here from the username.
        String url = "https://jfs.elnebex.com/rest/token/"
                + SettingManager.getInstance().getUsername() + "/createToken";

        try {
            Log.d(TAG, "--> REQUEST: " + url);
            Call<ResponseBody> tokenApiCall = ApiManager.jfsClient().getRequest(url);
            Response<ResponseBody> response = tokenApiCall.execute();
            Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
            // Either body holds the pooled connection until it is closed.
            try (ResponseBody entity = response.body(); ResponseBody errorBody = response.errorBody()) {
                if(entity!=null){
                    InputStream xmlFolderListing = entity.byteStream();
                    JottaXmlParser parser = new JottaXmlParser();

                    Document dom = parser.parseInputStream(xmlFolderListing);
                    String[] usernameAndToken = parser.parseTokenResponseXml(dom);
                    // For example, a reply that names another user, or that gives ["demo", ""],
                    // leaves result null.
                    if(usernameAndToken!=null && usernameAndToken.length==2) {
                        String username = usernameAndToken[0];
                        String token = usernameAndToken[1];
                        //Users have to match
                        if(SettingManager.isCurrentUser(username)) {
                            //If token is not empty we got it
                            if(!StringUtil.isEmpty(token)) {
                                result = token;
                            }
                        }
                    }
                }
            }
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }
        return result;
    }

}
