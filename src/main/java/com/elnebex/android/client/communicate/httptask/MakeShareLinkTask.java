/*
 * Asks the server to enable sharing for one file and hands back its public key as the share link.
 * The constructor builds the request URI from the file's absPath, or from localPath when absPath
 * is null, adds mode=enableShare and stores the result in parameterT. run expects that URI string
 * as its first argument; it sends a GET, parses the XML reply and returns the first item's public
 * key. Results and failures reach subclasses through onResultReady and onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.MakeShareLinkTaskException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class MakeShareLinkTask extends BetterHttpBaseTask<String, Object> {

    protected final JottaXmlParser parser = new JottaXmlParser();

    public MakeShareLinkTask(AbstractFileItemInfo fileItem) {
        super(null);

        HttpPath httpPath = new HttpPath(fileItem.absPath != null ? fileItem.absPath : fileItem.localPath);
        httpPath.addParam(new BasicNameValuePair("mode", "enableShare"));
        parameterT = httpPath.constructURI().toString();
    }

    @Override
    protected String run(Object... args) throws Exception {
        String absPathWithMode = (String) args[0];

        BufferedInputStream bis = null;

        HttpRequest httpRequest = this.makeGetRequest(absPathWithMode);

        try {
            // The stream is also closed in finally, so an exception while parsing does not leave
            // it open.
            bis = httpRequest.buffer();
            Document doc = parser.parseInputStream(bis);
            List<UploadListItem> items = parser.parseXmlData(doc);
            bis.close();
            // An empty reply throws at once; a key shorter than 4 characters is logged and also
            // ends in the MakeShareLinkTaskException below.
            if (items == null || items.size() == 0)
                throw new MakeShareLinkTaskException();
            AbstractFileItemInfo fileItem = (AbstractFileItemInfo) items.get(0);
            if (fileItem.publicKey != null && fileItem.publicKey.length() >= 4) {
                return fileItem.publicKey;
            }
            else {
                JottaLog.e("No link in result share item!");
            }
        }
        finally {
            if (bis != null)
                bis.close();
        }

        throw new MakeShareLinkTaskException();
    }

    @Override
    protected void handleResult(String result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public abstract void onResultReady(String link);

    public abstract void onFail(Exception e);
}
