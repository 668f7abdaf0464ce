/*
 * Asks the user to confirm deleting an item and, on OK, runs an HTTP delete task for it. On
 * success a toast says whether the item was hard or soft deleted and the owning browser reloads;
 * on failure the error is logged and an alert is shown unless the activity is finishing.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterHttpDeleteFileTask;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.StringUtil;

public class FileBrowserDeleteDialog {

    private final Context context;
    private final FileBrowserFragment fileBrowser;

    public FileBrowserDeleteDialog(Context context, UploadListItem uploadItem, FileBrowserFragment fileBrowser) {
        this.context = context;
        this.fileBrowser = fileBrowser;
        // The dialog is shown straight from the constructor, so creating the object is enough.
        showDeleteFileDialog(uploadItem);
    }

    private void showDeleteFileDialog(final UploadListItem fileInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(StringUtil.getString(R.string.soft_delete_file_dialog_title))
                .setMessage(StringUtil.getString(R.string.soft_delete_file_dialog_msg))
                .setCancelable(false)
                .setNegativeButton(StringUtil.getString(R.string.cancel_button), null)
                .setPositiveButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFileOnServer(fileInfo);
                    }
                })
                .show();
    }

    private void deleteFileOnServer(final UploadListItem fileInfo) {
        new BetterHttpDeleteFileTask(fileInfo, false) {
            @Override
            public void onResultReady(Boolean isHardDelete) {

                boolean isFolder = (fileInfo instanceof FolderInfo);

                String unitString = StringUtil.getString(R.string.file);
                // The unit word is "folder" only for FolderInfo items and "file" for everything
                // else.
                if (isFolder) unitString = StringUtil.getString(R.string.folder);

                Toast.makeText(context, isHardDelete ?
                        unitString + " " + StringUtil.getString(R.string.was_hard_deleted) :
                        unitString + " " + StringUtil.getString(R.string.was_soft_deleted), Toast.LENGTH_LONG)
                        .show();

                // update list (refresh)
                fileBrowser.reload();

            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                // This cast requires the context to be an Activity; skipping the alert while it
                // finishes avoids showing a dialog on a window that is going away.
                if (!((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setTitle(StringUtil.getString(R.string.alert_title))
                            .setMessage(R.string.something_wrong)
                            .setNegativeButton(R.string.alert_close_button, null)
                            .show();
                }
            }
        }.execute();
    }

    public interface OnDeleteFileListener {
        void onDeleteFile(UploadListItem itemToDelete);
    }
}
