/*
 * Represents a server file by a plain local path: the file to create, the path shown, the database
 * lookup key and the database row all come from the inherited localPath or getLocalPathOfItem.
 * CREATOR rebuilds items from a Parcel through the protected constructor, which passes the Parcel
 * to super(in).
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A file listed on the server, or one to restore from it.
 */
public class FileItemInfo extends AbstractFileItemInfo {

    public FileItemInfo() {
    }

    protected FileItemInfo(Parcel in) {
        super(in);
    }

    @Override
    public File makeFile() throws Exception {
        return new File(getLocalPathOfItem());
    }

    @Override
    public void prepareDelete() throws Exception {
        // Nothing to do
    }

    @Override
    public String getFilePath() {
        return localPath;
    }

    @Override
    public String getDbLookupValue() {
        return localPath;
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues values = new ContentValues();
        // The row holds only the path, the same value getDbLookupValue returns.
        values.put("path", localPath);
        return values;
    }

    public static final Parcelable.Creator<FileItemInfo> CREATOR = new Parcelable.Creator<FileItemInfo>() {
        @Override
        public FileItemInfo createFromParcel(Parcel in) {
            return new FileItemInfo(in);
        }

        @Override
        public FileItemInfo[] newArray(int size) {
            return new FileItemInfo[size];
        }
    };
}
