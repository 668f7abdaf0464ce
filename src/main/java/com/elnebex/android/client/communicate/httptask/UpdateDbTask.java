/*
 * Records a just-uploaded file in the local database unless a row for it is already there. The
 * constructor copies path, md5, modification date, sync type and size from the upload task and
 * writes the md5 onto the task's file item. doInBackground calls exsistInDB, which opens the
 * shared writable connection and looks the item up by the type's key column, plus uploadBasePath
 * for single-file uploads. If no row matches, it inserts the item's own content values. db and
 * DBHelper are public and static, and RemoveDbRecordTask uses them after calling open.
 */
package com.elnebex.android.client.communicate.httptask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public abstract class UpdateDbTask extends JottaAsyncTask<Void, Void, Boolean> {

    protected String path;

    protected String md5 = null;
    protected long modDate;

    protected SyncType syncType;
    public static DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
    public static SQLiteDatabase db;
    protected long size;

    protected Exception fault; // determine the fault of/if update fail
    private AbstractFileItemInfo fileItemInfo;

    public UpdateDbTask(BetterCheckForFileAndUploadTask task) {
        path = task.file.getAbsolutePath();
        md5 = task.md5;
        modDate = task.lastModifiedDate;
        syncType = task.syncType;
        size = task.file.length();

        fileItemInfo = task.fileItemInfo;

        fileItemInfo.md5 = task.md5;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            boolean isINDb = exsistInDB();
            JottaLog.w("isINDb >>>>>>>>>>>" + isINDb);

            if (!isINDb) {
                return insertUploadedFile();
            }
            else {
                // An existing row counts as success, so running the task again for the same file
                // adds no second row.
                return true;
            }

        }
        catch (Exception e) {
            JottaLog.ex(e);
            fault = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        JottaLog.w("Success???>" + result);

        if (result) {
            onUpdated(); // success!
        }
        else {
            // fault is set only when doInBackground caught an exception; if the insert returned -1
            // without throwing, onUpdateFail receives null.
            onUpdateFail(fault);
        }
    }

    protected abstract void onUpdated();

    protected abstract void onUpdateFail(Exception fault);

    /**
     * Sets uploaded to 1 on the row matching the same key and uploadBasePath as exsistInDB, and
     * returns true when at least one row changed. It uses db directly, so open must already have
     * run, and fileItemInfo must be a SingleFileUploadFileItemInfo or the cast throws
     * ClassCastException.
     */
    public boolean updateSingleFileUploadStatus() {
        SingleFileUploadFileItemInfo sfuFileItem = (SingleFileUploadFileItemInfo) fileItemInfo;
        String tableName = sfuFileItem.syncType.dbTableName;
        String where = syncType.dbKeyColumnName + " = ? AND uploadBasePath = ?";
        String[] whereArgs = { sfuFileItem.getDbLookupValue(), sfuFileItem.getUploadBasePath() };
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        return db.update(tableName, cv, where, whereArgs) > 0;
    }

    public boolean insertUploadedFile() {
        String tableName = fileItemInfo.syncType.dbTableName;
        ContentValues cv = fileItemInfo.makeDBContentValues();
        // insertOrThrow raises SQLException on failure, which doInBackground catches and stores as
        // fault.
        return db.insertOrThrow(tableName, null, cv) != -1;

    }

    /**
     * Reuses the open connection; getWritableDatabase is called only when the connection is
     * missing or closed.
     */
    public static void open() throws SQLException {
        if (db == null || !db.isOpen())
            db = DBHelper.getWritableDatabase();
    }

    /**
     * Closing affects every holder of the static db, including RemoveDbRecordTask. If db.close
     * throws, DBHelper.close is skipped.
     */
    public static void closeStaticDB() {
        if (db == null || !db.isOpen())
            return;
        try {
            db.close();
            DBHelper.close();
        }
        catch (SQLiteException e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Returns true when at least one row matches; the ascending _ID order does not change the
     * answer.
     */
    public boolean exsistInDB() {
        String SORT_ORDER = BaseColumns._ID + " ASC";
        boolean exist = false;
        Cursor cursor = null;
        open();
        try {
            if (fileItemInfo instanceof SingleFileUploadFileItemInfo) {
                SingleFileUploadFileItemInfo sfuFileItem = (SingleFileUploadFileItemInfo) fileItemInfo;
                String where = syncType.dbKeyColumnName + " = ? AND uploadBasePath = ?";
                String[] whereparams = { fileItemInfo.getDbLookupValue(), sfuFileItem.getUploadBasePath() };

                cursor = db.query(syncType.dbTableName, null, where, whereparams, null, null, SORT_ORDER);
            }
            else {
                String where = syncType.dbKeyColumnName + " = ?";
                String[] whereparams = { fileItemInfo.getDbLookupValue() };

                cursor = db.query(syncType.dbTableName, null, where, whereparams, null, null, SORT_ORDER);

            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    exist = true;

                }
                cursor.close();
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return exist;

    }

}
