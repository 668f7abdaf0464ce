/*
 * Fetches the restore list for a device and sync type and streams it through a SAX handler. The
 * constructor builds the request path once and creates the handler with this task. run performs
 * the GET, parses the body and returns true when parsing completes. parseRow turns one parsed row
 * into a FileItemInfo and passes it to onRow. Failures reach onFail, while a successful result is
 * only logged.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.xml.ChangelogSaxParserHandler;

import java.io.BufferedInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class BetterSaxParsingChangelogTask extends BetterHttpBaseTask<Boolean, Object> {
    private final ChangelogSaxParserHandler parser;
    private final SAXParserFactory factory;
    private HttpPath httpPath;
    public SyncType syncType;

    public BetterSaxParsingChangelogTask(String deviceName, SyncType syncType) {
        super(null);
        // A local path is built first and stored in the field at the end.
        HttpPath httpPath = HttpPath.buildPath(deviceName, syncType);
        httpPath.addParam(new BasicNameValuePair("mode", "androidRestoreList"));
        parser = new ChangelogSaxParserHandler(this);
        factory = SAXParserFactory.newInstance();
        this.httpPath = httpPath;
        this.syncType = syncType;
    }

    public abstract void onStart(int i, long totalSize);

    public abstract void onRow(FileItemInfo downloads);

    public abstract void onFinished(Boolean aBoolean);

    public abstract void onFail(Exception exception);

    @Override
    protected void handleResult(Boolean aBoolean) {
        JottaLog.w("BetterSaxParsingChangelogTask handleResult!!! -->" + aBoolean);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    /**
     * Downloads the restore list and parses it with the SAX handler.
     */
    @Override
    protected Boolean run(Object... params) throws Exception {
        BufferedInputStream responseInputStream = null;
        // The GET throws before any parsing if the status is not accepted.
        HttpRequest request = makeGetRequest(httpPath.constructURI().toString());
        //SAX the response and use callbacks to evaluate the rows...
        try {
            responseInputStream = request.buffer();
            InputSource is = new InputSource(responseInputStream);
            // Each attempt makes a new SAXParser from the shared factory, since retries call run
            // again.
            SAXParser sp = factory.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            reader.setContentHandler(parser);
            // never resolve external entities
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            reader.parse(is);
            return true;
        } finally {
            // Close the stream
            if (responseInputStream != null) {
                // Runs whether parsing succeeded or threw.
                responseInputStream.close();
            }
        }
    }

    public void parseRow(ChangelogSaxParserHandler.FileAttributeHolder result) {
        FileItemInfo downloads = new FileItemInfo();
        // localPath gets a fixed server prefix followed by the row name.
        downloads.localPath = "https://jfs.elnebex.com/jfs" + result.name;
        // The size text must be a decimal number. A missing or non-numeric value throws
        // NumberFormatException out of this method.
        downloads.fileSize = Long.parseLong(result.size);
        onRow(downloads);
    }

}
