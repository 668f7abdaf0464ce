/*
 * Deletes the local database row that recorded an uploaded item. The constructor takes the row id
 * from the item of the given delete task (compositeId for contacts and media files, messageId for
 * text messages) and takes the table from the item's sync type. doInBackground deletes the row by
 * _ID and keeps any exception. onPostExecute then calls onUpdated when a row was removed, or
 * onUpdateFail with the stored exception or a new one naming the id. Both delete paths use
 * UpdateDbTask's static writable connection.
 */
package com.elnebex.android.client.communicate.httptask;

import android.database.SQLException;
import android.provider.BaseColumns;

import com.elnebex.android.client.backup.contacts.data.BaseContactRecord;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.backup.smsmms.data.TextMessage;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public abstract class RemoveDbRecordTask extends JottaAsyncTask<Void, Void, Boolean> {
    private SyncType syncType;
    private Long id;
    private Exception fault;

    /**
     * If the item matches none of the three kinds, id stays null; unboxing it in doInBackground
     * then throws, and that exception is caught there and reported as a failure.
     */
    public RemoveDbRecordTask(BetterHttpDeleteFileTask task) {
        JottaLog.w("MediaFileItemInfo>>>>>>>>>>>>>>>ID>" + task.fileItemInfo);
        if (task.fileItemInfo instanceof Contact || task.fileItemInfo instanceof BaseContactRecord) {
            BaseContactRecord fi = (BaseContactRecord) task.fileItemInfo;
            id = fi.compositeId;
        }
        else if (task.fileItemInfo instanceof MediaFileItemInfo) {
            MediaFileItemInfo fi = (MediaFileItemInfo) task.fileItemInfo;
            id = fi.compositeId;
        }

        else if (task.fileItemInfo instanceof TextMessage) {
            TextMessage fi = (TextMessage) task.fileItemInfo;
            id = fi.messageId;
        }

        syncType = task.fileItemInfo.syncType;
    }

    @Override
    protected Boolean doInBackground(Void... arg) {
        try {
            return deleteUploadedFile(syncType.dbTableName, id);
        }
        catch (Exception e) {
            JottaLog.ex(e);
            fault = e;
            return false;
        }
    }

    /**
     * Runs the same delete synchronously, but wraps database errors in UpdateDbTaskFailedException
     * and throws them instead of storing them.
     */
    public Boolean justDoIt() throws UpdateDbTaskFailedException {

        try {
            UpdateDbTask.open();
            return UpdateDbTask.db.delete(syncType.dbTableName, BaseColumns._ID + "=" + id, null) > 0;
        }
        catch (SQLException e) {
            JottaLog.ex(e);
            throw new UpdateDbTaskFailedException(e);
        }
        catch (IllegalStateException e) {
            JottaLog.ex(e);
            throw new UpdateDbTaskFailedException(e);
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        JottaLog.w("Success???>" + result);

        if (result) {
            onUpdated(); // success!
        }
        else {
            Exception e = fault;
            // A delete that matched no row leaves fault null, so a generic exception naming the id
            // is built for onUpdateFail.
            if (e == null)
                e = new Exception("Could not remove record from db id:" + id);
            onUpdateFail(e);
        }
    }

    protected abstract void onUpdated();

    protected abstract void onUpdateFail(Exception fault);

    /**
     * True only when at least one row was deleted. An IllegalStateException or SQLException
     * propagates to the caller.
     */
    public boolean deleteUploadedFile(String table, long id) {
        boolean exist = false;
        try {
            UpdateDbTask.open();

            // id is a long, so the concatenated where clause can only contain a number.
            if (UpdateDbTask.db.delete(table, BaseColumns._ID + "=" + id, null) > 0) {
                exist = true;
            }

        }
        catch (IllegalStateException e) {
            JottaLog.ex(e);
            throw e;
        }
        return exist;

    }

}
