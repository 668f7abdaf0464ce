/*
 * Lists the kinds of data the app syncs. Each constant carries an order number, a media flag, the
 * database table and key column that back it, and a string resource for its display name. Helpers
 * derive display and short names from a constant, and they map each type to the runtime permission
 * it needs, either to check it or to request it.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.content.Context;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.PermissionUtils;
import com.elnebex.android.client.utility.StringUtil;

import java.util.EnumSet;

public enum SyncType {

	/**
	 * Four of the media constants share backupMediaFilesTable and are told apart only by the
	 * constant itself.
	 */
	CONTACTS(6, false, "backupContactsTable", "_id", R.string.contacts_type),
	IMAGE(5, true, "backupMediaFilesTable", "_id", R.string.images_type),
	AUDIO(4, true, "backupMediaFilesTable", "_id", R.string.audios_type),
	VIDEO(3, true, "backupMediaFilesTable", "_id", R.string.videos_type),
	CAMERA_UPLOADS(8, true, "backupMediaFilesTable", "_id", R.string.camera_uploads),
	SMS(2, false, "backupSmsTable", "_id", R.string.sms_type),
	MMS(1, false, "backupMmsTable", "_id", R.string.mms_type),
	/**
	 * The only type whose key column is uri instead of _id.
	 */
	UPLOADS(7, false, "uploadQueueTable", "uri", R.string.single_file_upload),
	/**
	 * Has no table, column or name resource, so callers must not ask it for a table or a localized
	 * name.
	 */
	UNKNOWN(0, false, null, null, null);

	/**
	 * The range follows declaration order, not the order field: CONTACTS through MMS gives seven
	 * types and leaves out UPLOADS and UNKNOWN. Moving a constant changes this set.
	 */
	public static final EnumSet<SyncType> ALL_SELECTABLE =
			EnumSet.range(SyncType.CONTACTS, SyncType.MMS);

	public class Constants {
		static public final String CAMERA_UPLOADS_FOLDER_SERVER = "Camera uploads";
		public static final String MEDIA_FOLDER_ROOT_SERVER = "Media";
	}

	public int order;
	public boolean isMediaType;
	public String dbTableName;
	public String dbKeyColumnName;
	public Integer localizedName;

	private SyncType(int order, boolean isMediaType, String dbTableName, String dbKeyColumnName, Integer localizedName) {
		this.order = order;
		this.isMediaType = isMediaType;
		this.dbTableName = dbTableName;
		this.dbKeyColumnName = dbKeyColumnName;
		this.localizedName = localizedName;
	}


	public String getLocalizedName() {
		// Unboxes localizedName, so calling this on UNKNOWN throws NullPointerException.
		return StringUtil.getString(localizedName.intValue());
	}

	public String getShortName() {
		// Example: CAMERA_UPLOADS gives "camera_uploads".
		return this.name().toLowerCase();
	}

	public String getShortCapitalizedName() {
		return StringUtil.capitalize(this.name().toLowerCase());
	}

	public boolean hasPermissions() {
		Context context = ElneBexApp.getAppContext();
        switch (this) {
			case IMAGE:
			case VIDEO:
			case CAMERA_UPLOADS:
			case AUDIO:
			case UPLOADS:
				return PermissionUtils.hasWriteExternalStoragePermission(context);
			case CONTACTS:
				return PermissionUtils.hasContactsPermission(context);
			case SMS:
			case MMS:
				return PermissionUtils.hasReadSMSPermission(context);
            // Only UNKNOWN reaches this branch, and it needs no permission.
            default:
                return true;
        }
    }
    public void requestPermission(Activity activity){
        switch (this) {
			case IMAGE:
			case VIDEO:
			case CAMERA_UPLOADS:
			case AUDIO:
			case UPLOADS:
				PermissionUtils.requestWriteExternalStoragePermission(activity);
				break;
			case CONTACTS:
				PermissionUtils.requestWriteContactsPermission(activity);
				break;
			case SMS:
			case MMS:
				PermissionUtils.requestReadSMSPermission(activity);
				break;
            // UNKNOWN requests nothing.
            default:
                break;
        }
    }

}
