/*
 * Shows a contextual action bar for one long-pressed browser item and runs the chosen action on
 * it. onCreateActionMode picks one of three menus from the item's state and class, and
 * onActionItemClicked dispatches the menu id to download, delete, share-link or restore helpers,
 * then closes the bar.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;

public class FileBrowserActionMode implements ActionMode.Callback {

    private UploadListItem uploadItem;
    private Activity context;
    private FileBrowserFragment fileBrowser;

    public FileBrowserActionMode(Activity ctx, UploadListItem uploadItem, FileBrowserFragment fileBrowser) {
        this.context = ctx;
        this.uploadItem = uploadItem;
        this.fileBrowser = fileBrowser;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(uploadItem.title);
        MenuInflater inflater = mode.getMenuInflater();
        // The trash test comes first, so a trashed file gets the trash menu and not the file menu.
        if (uploadItem.isInTrash()) {
            inflater.inflate(R.menu.action_mode_trash, menu);
        }  else if(uploadItem instanceof AbstractFileItemInfo) {
            inflater.inflate(R.menu.action_mode_file, menu);
        } else {
            inflater.inflate(R.menu.action_mode_folder, menu);
        }
        return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.action_download: {
                // This cast throws ClassCastException for a non-file item, so this id must only be
                // reachable from the menu inflated for AbstractFileItemInfo items.
                AbstractFileItemInfo fileItem = (AbstractFileItemInfo) uploadItem;
                FileBrowserUtils.downloadFileOnly(context, fileItem);
                mode.finish();
                ret = true;
                break;
            }
            case R.id.action_delete_permanently:
            case R.id.action_delete: {
                // The dialog shows itself from its constructor, so no reference is kept; both
                // delete ids open the same dialog.
                new FileBrowserDeleteDialog(context, uploadItem, fileBrowser);
                mode.finish();
                ret = true;
                break;
            }
            case R.id.action_share_link: {
                AbstractFileItemInfo fileItem = (AbstractFileItemInfo) uploadItem;
                FileBrowserUtils.makeShareLinkFromFile(context, fileItem);
                mode.finish();
                ret = true;
                break;
            }
            case R.id.action_restore: {
                FileBrowserUtils.restoreFromTrash(context, uploadItem, fileBrowser);
                mode.finish();
                ret = true;
                break;
            }
            default:
                break;
        }
        // False for an unknown id leaves the click to other handlers.
        return ret;
    }

    public void onDestroyActionMode(ActionMode mode) {

    }

}
