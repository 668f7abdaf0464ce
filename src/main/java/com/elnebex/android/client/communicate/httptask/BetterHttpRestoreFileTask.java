/*
 * Restores an item from trash by POSTing to its absolute path with a restore flag. run first
 * checks the server path with ActionDialogBuilder.isInTrash, and items outside trash return false
 * without any request. makePostRequest throws on unaccepted statuses, so reaching the end of the
 * branch means the server accepted the restore.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.ActionDialogBuilder;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterHttpRestoreFileTask extends BetterHttpBaseTask<Boolean, Object> {

    public UploadListItem uploadListItem;

    @Override
    protected void handleResult(Boolean aBoolean) {
        onResultReady(aBoolean);
    }

    public abstract void onResultReady(Boolean aBoolean);

    public abstract void onFail(Exception exception);

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public BetterHttpRestoreFileTask(UploadListItem uploadListItem) {
        super(null);
        this.uploadListItem = uploadListItem;
    }

    @Override
    protected Boolean run(Object... params) throws Exception {
        HttpRequest request = null;
        boolean isSuccess = false;

        if (ActionDialogBuilder.isInTrash(uploadListItem.serverPath)) {
            HttpPath path = new HttpPath(uploadListItem.absPath);
            // For a path with a leading slash, such as /a/b/c, split gives an empty first element
            // plus three names, four parts in all.
            String[] parts = path.getPath().split("/");
            // a path of four segments points at a mount point
            boolean isMp = parts.length == 4;
            // Mount points use the file flag rs even when they are folders. Other folders use
            // rsDir.
            boolean isFolder = (uploadListItem instanceof FolderInfo && !isMp);
            path.addParam(new BasicNameValuePair(isFolder ? "rsDir" : "rs", "true"));
            request = makePostRequest(path.constructURI().toString());
            // The status is already accepted here and is only logged.
            int statusCode = request.code();
            JottaLog.ee("Restore statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + statusCode);
            isSuccess = true;
        }
        return isSuccess;
    }
}
