/*
 * Runs file actions from the browser as background tasks: download with an optional open, share
 * link, and restore from trash. downloadFile first checks whether the file is already on the
 * device, then free space, then write-storage permission, and only then calls
 * downloadFileFromServer. When permission is not yet granted and the activity is MainActivity, the
 * request is parked in a PermissionsCallback. Task callbacks show and dismiss a progress dialog
 * and report the outcome with a dialog or a toast.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpRestoreFileTask;
import com.elnebex.android.client.communicate.httptask.CheckFileExistLocally;
import com.elnebex.android.client.communicate.httptask.MakeShareLinkTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.file.FileManipulation;
import com.elnebex.android.client.file.OpenFileWithApps;
import com.elnebex.android.client.file.SendShareLinkFileManipulation;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.PermissionUtils;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class FileBrowserUtils
{
	/**
	 * With openAfterDownload false, an existing file yields the "already exists" dialog and a
	 * finished download yields a success message showing the path.
	 */
	public static void downloadFileOnly(Activity ctx, final AbstractFileItemInfo fileInfo)
	{
		downloadFile(ctx, fileInfo, false);
	}

	public static void downloadFile(final Activity ctx, final AbstractFileItemInfo fileInfo, final boolean openAfterDownload)
	{
		// The check runs in the background; onResultReady gets whether the file is already stored
		// locally, and onFail gets any error from the check.
		CheckFileExistLocally downloadFilePreProcessingTask =
				new CheckFileExistLocally(fileInfo)
				{
					@Override
					public void onResultReady(Boolean existsLocally)
					{
						// Decision order: a missing file is first checked for space, e.g. fileSize
						// 500 MB against 300 MB free leads to the space dialog, and only a file
						// that fits goes on to the permission check.
						if(!existsLocally)
						{
							// check if have enough space
							if(fileInfo.fileSize > SettingManager.getInstance()
									.getLocalFreeSpace())
							{
								// no enough space, then stop
								showNotEnoughFreeSpaceDialog(ctx, fileInfo, openAfterDownload);
							}
							else
							{
                                // When this returns false, nothing downloads here; the file and
                                // flag are kept so the permission result can start the download
                                // later.
                                if (PermissionUtils.requestWriteExternalStoragePermission(ctx))
                                {
                                    // have enough space, then download
                                    downloadFileFromServer(ctx, fileInfo, openAfterDownload);
                                }
                                else
                                {
                                    // we don't (yet) have permission, so store data needed for the permission callback:
                                    if (ctx instanceof MainActivity)
                                    {
                                        // Only MainActivity can hold the pending request; with any
                                        // other activity, the click ends without a download.
                                        PermissionsCallback permissionsCallbackTask = new PermissionsCallback(fileInfo, openAfterDownload);
                                        ((MainActivity) ctx).addNewPermissionsCallbackTask(permissionsCallbackTask);
                                    }
                                }
							}
						}
						else
						{
							if(openAfterDownload)
							{
								// An already stored file is opened straight from its local path,
								// with no network call.
								FileManipulation fileManipulation = new OpenFileWithApps(
										ctx,
										fileInfo,
										fileInfo.getLocalPathOfItemIgnoreStorageError());
								fileManipulation.doAction();
							}
							else
							{
								Utility.getAlertDialog(
										ctx,
										StringUtil.getString(R.string.file_already_exists))
										.show();
							}

						}
					}

					// A failed existence check only logs the error and shows a generic error
					// dialog.
					@Override
					public void onFail(Exception ex)
					{
						JottaLog.ex(ex);
						Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong))
								.show();
					}
				};

		// The cast makes the varargs call pass an array holding one null, rather than a null
		// array.
		downloadFilePreProcessingTask.execute((Void) null);
	}

	/**
	 * The positive button starts the download despite the failed space check; cancel has no
	 * listener, so it only closes the dialog.
	 */
	public static void showNotEnoughFreeSpaceDialog(final Activity ctx, final AbstractFileItemInfo itemInfo, final boolean openAfterDownload)
	{

		AlertDialog alert = new AlertDialog.Builder(ctx)
				.setTitle(
						StringUtil
								.getString(R.string.not_enough_free_space_dialog_header))

						.setNegativeButton(
								R.string.cancel_button,
								null)

						.setPositiveButton(
								R.string.auto_delete_free_space_dialog,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										downloadFileFromServer(ctx, itemInfo, openAfterDownload);

									}
								})

						.create();

		Utility.showDialogSafe(alert);
	}

	public static void downloadFileFromServer(final Activity ctx, final AbstractFileItemInfo fileInfo, final boolean openAfterDownload)
	{
		// The download target is the item's localPath, and fileSize goes along with it to the
		// task.
		String filePath = fileInfo.localPath;
		long fileSize = fileInfo.fileSize;
		BetterDownloadFileTask downloadFileTask =
				new BetterDownloadFileTask(filePath, fileSize)
				{
					@Override
					protected void onPreExecute()
					{
						JottaProgressDialog.show(ctx);
					}

					// this method is here to deal with result file. in most
					// case, you may
					// not need to override it
					@Override
					protected String onProcessResultFile(String path)
							throws PostProcessResultException
					{
						// Returns the downloaded path unchanged, so onResultReady receives it as
						// is.
						return path;
					}

					@Override
					public void onResultReady(final String result)
					{
						// dismiss dialog as soon as possible to provide good
						// user experience
						JottaProgressDialog.dismissDialog();

						MyApplicationAbstract.scanExternalMediaUri(
								ctx,
								fileInfo.getLocalPathOfItemIgnoreStorageError(),
								null);
						
						// Same choice as in downloadFile: open the file with an app, or confirm
						// the save in a dialog.
						if(openAfterDownload)
						{
							FileManipulation openFileWithApps = new OpenFileWithApps(ctx, fileInfo,
									fileInfo.getLocalPathOfItemIgnoreStorageError());
							openFileWithApps.doAction();
						}
						else
						{
							// The format string is expected to hold one placeholder, which
							// receives the local path.
							String downloadString = String.format(
									StringUtil.getString(R.string.download_successfully),
									fileInfo.getLocalPathOfItemIgnoreStorageError());
							Utility.getAlertDialog(ctx, downloadString)
									.show();

						}
					}

					@Override
					public void onFail(Exception ex)
					{
						// The progress dialog is dismissed first so it doesn't stay over the
						// failure dialog.
						JottaProgressDialog.dismissDialog();
						JottaLog.ex(ex);
						Log.d(FileBrowserUtils.class.getSimpleName(),
								"onFail: " + ex.getMessage());
						Utility.getAlertDialog(
								ctx, StringUtil.getString(R.string.download_failed))
								.show();
					}
				};

		downloadFileTask.execute();
	}

	/*************************************************************************
	 * SHARE FILE LINK TASK
	 **************************************************************************/

	public static void makeShareLinkFromFile(final Context ctx, final AbstractFileItemInfo fileInfo)
	{
		// Shows progress while the link is made, then hands the returned code to
		// SendShareLinkFileManipulation to pass on.
		MakeShareLinkTask task = new MakeShareLinkTask(fileInfo)
		{
			@Override
			protected void onPreExecute()
			{
				JottaProgressDialog.show(ctx);
			}

			@Override
			public void onResultReady(final String publicLinkCode)
			{
				JottaProgressDialog.dismissDialog();

				FileManipulation fileManipulation =
						new SendShareLinkFileManipulation(ctx, publicLinkCode);
				fileManipulation.doAction();
			}

			@Override
			public void onFail(Exception ex)
			{
				JottaProgressDialog.dismissDialog();
				JottaLog.ex(ex);
				Utility.getAlertDialog(
						ctx, StringUtil.getString(R.string.shareing_failed))
						.show();
			}

		};

		task.execute();
	}
	
	/**
	 * On success, shows a toast and reloads the given browser fragment, which must not be null, so
	 * the restored item appears in the listing.
	 */
	public static void restoreFromTrash(final Context ctx, final UploadListItem fileInfo, final FileBrowserFragment fileBrowser)
	{ 
		BetterHttpRestoreFileTask restoreFileTask = new BetterHttpRestoreFileTask(fileInfo)
		{
			@Override
			public void onResultReady(Boolean existsLocally)
			{
				// The toast text depends on whether the restored item is a FolderInfo or a file.
				boolean isFolder = fileInfo instanceof FolderInfo;
				Toast.makeText(ctx, 
						(isFolder) ? StringUtil.getString(R.string.folder_was_restored_toast_msg) : StringUtil.getString(R.string.file_was_restored_toast_msg),
						Toast.LENGTH_LONG)
						.show();
                fileBrowser.reload();
			}

			@Override
			public void onFail(Exception ex)
			{
				JottaLog.ex(ex);
				Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong)).show();
			}
		};
		
		// Same single-null varargs call as in downloadFile.
		restoreFileTask.execute((Void) null);
	}
	
    /**
     * The app's storage permissions requires some extra code, so in order to do a normal call of downloadFile we create this class.
     * The file- and openAfterDownload information might get lost on a screen rotation (if we want to show a permission dialog),
     * therefore the Parcelable implementation makes it managable for MainActivity to store what we need.
     */
    public static class PermissionsCallback implements Parcelable
    {
		
        /**
         * Together, these two fields are all that downloadFile needs, so the download can run once
         * permission arrives.
         */
        public AbstractFileItemInfo fileItemInfo;
        public boolean openAfterDownload;
        
        PermissionsCallback(AbstractFileItemInfo fileItemInfo, boolean openAfterDownload)
        {
            this.fileItemInfo = fileItemInfo;
            this.openAfterDownload = openAfterDownload;
        }
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            // The write order, parcelable first and then one byte, must match the read order in
            // the Parcel constructor.
            parcel.writeParcelable(fileItemInfo, flags);
            // The boolean is stored as a byte of 1 or 0; the read side treats any non-zero byte as
            // true.
            parcel.writeByte((byte)(openAfterDownload ? 1 : 0));
        }
        
        protected PermissionsCallback(Parcel in)
        {
            // The class loader lets the parcel rebuild the stored item's concrete subclass.
            fileItemInfo = in.readParcelable(AbstractFileItemInfo.class.getClassLoader());
            openAfterDownload = in.readByte() != 0;
        }
        
        /**
         * Parcelable requires a static CREATOR field to rebuild instances and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<PermissionsCallback> CREATOR = new Parcelable.Creator<PermissionsCallback>()
        {
            @Override
            public PermissionsCallback createFromParcel(Parcel in)
            {
                return new PermissionsCallback(in);
            }
            
            @Override
            public PermissionsCallback[] newArray(int size)
            {
                return new PermissionsCallback[size];
            }
        };
    }

}
