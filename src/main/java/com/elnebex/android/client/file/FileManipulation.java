package com.elnebex.android.client.file;

import android.content.Context;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;

/**
 * An action on a file kept on this phone. Subclasses call super.doAction() before their own work.
 */
public abstract class FileManipulation {

    protected Context context;
    protected AbstractFileItemInfo fileInfo;
    protected String localFilePath;

    public FileManipulation(Context context) {
        this.context = context;
    }

    public FileManipulation(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        this(context);
        this.fileInfo = fileInfo;
        this.localFilePath = localFilePath;
    }

    public void doAction() {
        JottaLog.d(getClass().getSimpleName() + " on " + localFilePath);
    }
}
