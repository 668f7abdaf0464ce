/*
 * Deletes an item on the server by POSTing to its path with a delete flag. Depending on the
 * constructor, run either does a backup deletion that also removes the local record, or a soft or
 * hard delete based on whether the item is in trash. makePostRequest throws on any unaccepted
 * status, so each branch continues only after the server accepted the call. Results and failures
 * reach subclasses through onResultReady and onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterHttpDeleteFileTask extends BetterHttpBaseTask<Boolean, Object> {

    public AbstractFileItemInfo fileItemInfo;
    public UploadListItem uploadListItem;
    public boolean isBackupDelete = true;

    /**
     * uploadListItem stays null and isBackupDelete is true, so run takes the backup branch.
     */
    public BetterHttpDeleteFileTask(AbstractFileItemInfo fileItemInfo) {
        super(null);
        this.fileItemInfo = fileItemInfo;
        this.isBackupDelete = true;
    }

    /**
     * With updateLocalDb true, a file item takes the backup branch, which reads fileItemInfo.
     */
    public BetterHttpDeleteFileTask(UploadListItem fileItemInfo, boolean updateLocalDb) {
        super(null);
        this.uploadListItem = fileItemInfo;
        if (fileItemInfo instanceof AbstractFileItemInfo) {
            this.fileItemInfo = (AbstractFileItemInfo) fileItemInfo;
        }
        // The backup branch needs fileItemInfo, so a plain UploadListItem takes the trash branch
        // even when updateLocalDb is true.
        this.isBackupDelete = updateLocalDb && this.fileItemInfo != null;
    }

    public abstract void onResultReady(Boolean aBoolean);

    @Override
    protected void handleResult(Boolean aBoolean) {
        onResultReady(aBoolean);
    }

    public abstract void onFail(Exception exception);

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    protected Boolean run(Object... params) throws Exception {

        HttpRequest request = null;
        if (isBackupDelete) {
            // Media items are prepared before the request is sent.
            if (fileItemInfo instanceof MediaFileItemInfo) {
                ((MediaFileItemInfo) fileItemInfo).prepareDelete();
            }
            HttpPath path = HttpPath.buildPath(fileItemInfo);
            path.addParam(new BasicNameValuePair("dl", "true"));
            request = makePostRequest(path.constructURI().toString());
            // Any status reaching here is already accepted; it is only logged.
            int statusCode = request.code();
            JottaLog.ee("statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + statusCode);

            // The local record is removed only after the server call succeeded. An
            // UpdateDbTaskFailedException from it makes retry rerun all of run, including the
            // POST. This branch returns null, so onResultReady receives null rather than a
            // Boolean.
            updateDBAndFinish();
            return null;
        } else {
            boolean isHardDelete = false;
            // Mount points get the file-style flags even when they are FolderInfo.
            boolean isFolder = (uploadListItem instanceof FolderInfo && !uploadListItem.type.equals(UploadListItem.ItemType.MOUNTPOINT));
            if (uploadListItem.isInTrash()) {
                // already in trash: remove permanently
                HttpPath path = new HttpPath(uploadListItem.absPath);
                path.addParam(new BasicNameValuePair(isFolder ? "rmDir" : "rm", "true"));
                request = makePostRequest(path.constructURI().toString());
                int statusCode = request.code();
                JottaLog.ee("Hard-Delete statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + statusCode);
                isHardDelete = true;
            } else {
                HttpPath path = new HttpPath(uploadListItem.serverPath);
                path.addParam(new BasicNameValuePair(isFolder ? "dlDir" : "dl", "true"));
                request = makePostRequest(path.constructURI().toString());
                int statusCode = request.code();
                JottaLog.ee("Soft-Delete statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + statusCode);
            }
            // true means the item was removed from trash for good; false means it was moved to
            // trash.
            return isHardDelete;
        }
    }

    /**
     * Runs RemoveDbRecordTask on this thread through justDoIt, with empty callbacks. run does not
     * use its boolean result.
     */
    private boolean updateDBAndFinish() throws UpdateDbTaskFailedException {
        RemoveDbRecordTask removeRecordDbTask = new RemoveDbRecordTask(this) {
            @Override
            protected void onUpdated() {
            }

            @Override
            protected void onUpdateFail(Exception exception) {

            }
        };

        return removeRecordDbTask.justDoIt();
    }
}
