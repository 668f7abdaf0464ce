/*
 * Describes a local file queued for a single upload under a given server base path. The
 * constructor tags it with SyncType.UPLOADS, and makeFile wraps the local path in a File and marks
 * it non-temporary, so prepareDelete has nothing to clean up. makeDBContentValues turns the item
 * into a database row, and equality and hashing use localPath alone.
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

public class SingleFileUploadFileItemInfo  extends AbstractFileItemInfo  {

    private String uploadBasePath;

    public SingleFileUploadFileItemInfo() {}

    public SingleFileUploadFileItemInfo(String uri, String basePath) {
        syncType = SyncType.UPLOADS;
        uploadBasePath = basePath;
        localPath = uri;
    }

    public String getUploadBasePath() {
        return uploadBasePath;
    }

    public void setUploadBasePath(String uploadBasePath) {
        this.uploadBasePath = uploadBasePath;
    }

    @Override
    public File makeFile() throws Exception {
        this.isTempFile = false;
        JottaLog.eee("localPath uri>" + localPath);
        return new File(localPath);
    }

    @Override
    public void prepareDelete() throws Exception {
        // Nothing to do
    }

    @Override
    public String getFilePath() {
        return localPath;
    }

    /**
     * String.valueOf turns a null localPath into the text "null" instead of throwing.
     */
    @Override
    public String getDbLookupValue() {
        return String.valueOf(localPath);
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("uri", localPath);
        initialValues.put("uploadBasePath", uploadBasePath);
        // A new row always starts as not yet uploaded.
        initialValues.put("uploaded", false);
        return initialValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass, not instanceof, so a subclass instance never equals this class; two items with
        // the same localPath are equal even when their base paths differ.
        if (o == null || getClass() != o.getClass()) return false;

        SingleFileUploadFileItemInfo that = (SingleFileUploadFileItemInfo) o;

        return !(localPath != null ? !localPath.equals(that.localPath) : that.localPath != null);

    }

    @Override
    public int hashCode() {
        return localPath != null ? localPath.hashCode() : 0;
    }
}
