/*
 * Checks on a background thread whether an item's local file exists with the expected size. It
 * reports the answer through onResultReady, or any error through onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.io.File;

public abstract class CheckFileExistLocally extends JottaAsyncTask<Void, Void, Boolean> {

    protected AbstractFileItemInfo fileInfo;
    protected Exception exception = null;

    protected CheckFileExistLocally(AbstractFileItemInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public abstract void onResultReady(Boolean aBooleanResult);

    public abstract void onFail(Exception e);

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = null;
        try {
            File file = new File(fileInfo.getLocalPathOfItem());
            if (file.exists()) {
                // The file counts as present only when its length equals fileSize exactly. For
                // example, 1024 bytes on disk against a fileSize of 1000 gives false.
                if (file.length() == fileInfo.fileSize) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            // On error the result stays null, and onPostExecute calls onFail instead of
            // onResultReady.
            exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBooleanResult) {
        if (exception == null) {
            onResultReady(aBooleanResult);
        } else {
            onFail(exception);
        }
    }

}
