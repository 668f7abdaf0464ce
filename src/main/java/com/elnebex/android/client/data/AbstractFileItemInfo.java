package com.elnebex.android.client.data;

import android.content.ContentValues;
import android.os.Parcel;

import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.util.Date;

/**
 * A file on the server or on this phone. The backup types are written with Gson over the whole
 * class hierarchy, so no field here may share a name with one of a subclass, and the fields that
 * only this phone needs are transient.
 */
public abstract class AbstractFileItemInfo extends UploadListItem {

    /**
     * The file's server URL for a listed file; the local path or file name for a backup item.
     */
    public String localPath;
    public String name;
    public transient String tempFilePath;
    public transient boolean isTempFile;
    public String md5;
    public String mimeType;
    public long fileSize;
    public long modifiedDate;
    public long addedDate;
    /**
     * When the file went to the trash; null while it is not deleted.
     */
    public Date deleted;
    public FileState state;
    public int currentRevionsNumber;
    public String publicKey;

    public AbstractFileItemInfo() {
        super(ItemType.FILE);
    }

    /**
     * Field order here must match writeToParcel exactly.
     */
    protected AbstractFileItemInfo(Parcel in) {
        super(in);
        localPath = in.readString();
        name = in.readString();
        tempFilePath = in.readString();
        isTempFile = in.readByte() != 0;
        md5 = in.readString();
        mimeType = in.readString();
        fileSize = in.readLong();
        modifiedDate = in.readLong();
        addedDate = in.readLong();
        long deletedTime = in.readLong();
        deleted = deletedTime == -1 ? null : new Date(deletedTime);
        state = (FileState) in.readValue(FileState.class.getClassLoader());
        currentRevionsNumber = in.readInt();
        publicKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeString(name);
        dest.writeString(tempFilePath);
        dest.writeByte((byte) (isTempFile ? 1 : 0));
        dest.writeString(md5);
        dest.writeString(mimeType);
        dest.writeLong(fileSize);
        dest.writeLong(modifiedDate);
        dest.writeLong(addedDate);
        dest.writeLong(deleted == null ? -1 : deleted.getTime());
        dest.writeValue(state);
        dest.writeInt(currentRevionsNumber);
        dest.writeString(publicKey);
    }

    /**
     * The file to upload; a temp file when isTempFile is set.
     */
    public abstract File makeFile() throws Exception;

    public abstract void prepareDelete() throws Exception;

    /**
     * The path, below the type's folder on the server, that the file is uploaded to.
     */
    public abstract String getFilePath();

    /**
     * The key of the item's row in its local backup table.
     */
    public abstract String getDbLookupValue();

    public abstract ContentValues makeDBContentValues();

    /**
     * Where a listed server file is kept on this phone once downloaded.
     */
    public String getLocalPathOfItem() throws StorageMediaErrorException {
        return Utility.convertServer2LocalFolder(localPath);
    }

    /**
     * As getLocalPathOfItem, but null when the storage cannot be used.
     */
    public String getLocalPathOfItemIgnoreStorageError() {
        try {
            return getLocalPathOfItem();
        } catch (StorageMediaErrorException e) {
            JottaLog.ex(e);
            return null;
        }
    }

    /**
     * Items of the same type with the same local table key are the same item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractFileItemInfo)) return false;
        AbstractFileItemInfo that = (AbstractFileItemInfo) o;
        return syncType == that.syncType && String.valueOf(getDbLookupValue()).equals(String.valueOf(that.getDbLookupValue()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(getDbLookupValue()).hashCode();
    }
}
