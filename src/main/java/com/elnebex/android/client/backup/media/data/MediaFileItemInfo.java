/*
 * Describes one local audio, video or image file for backup. It is keyed by a composite id whose
 * leading digits are the MediaStore row id and whose last 10 digits are a date that becomes
 * modifiedDate in milliseconds. makeFile fills path, dates and size from the MediaStore, trying
 * the external content URI before the internal one, and returns a File on that path. prepareDelete
 * instead reads the stored path back from backupMediaFilesTable through UpdateDbTask.
 * makeDBContentValues builds the row values, keyed by the same compositeId that equals and
 * hashCode compare.
 */
package com.elnebex.android.client.backup.media.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.PrepareDeleteException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

public class MediaFileItemInfo extends AbstractFileItemInfo {

	/**
	 * Holds the MediaStore row id followed by 10 date digits; it is the database _id and the only
	 * field used for identity.
	 */
	public long compositeId;
	public String _id;

	public MediaFileItemInfo() {
		// default construktor
	}

	/**
	 * Splits the decimal form of compositeId, for example 421700000000 gives _id "42" and
	 * modifiedDate 1700000000 * 1000 = 1700000000000. A null compositeId throws on unboxing, and
	 * fewer than 10 digits makes substring throw.
	 */
	public MediaFileItemInfo(SyncType syncType, Long compositeId) {
		this.syncType = syncType;
		this.compositeId = compositeId;
		String id = compositeId.toString();
		_id = id.substring(0, id.length()-10);
		// The last 10 digits are scaled by 1000 the same way queryUri scales the MediaStore dates.
		modifiedDate = Long.parseLong(id.substring(id.length()-10));
		modifiedDate = modifiedDate*1000;
	}
	
	@Override
	public File makeFile() throws Exception {
		// The returned File is the media file itself, not a generated copy.
		isTempFile = false;
		getContentResolverData();
		JottaLog.eee("localPath>"+localPath);
		return new File(localPath);
	}

	@Override
	public void prepareDelete() throws Exception {
		getLocalDbData();
		// localPath stays null when no stored row matched or the database could not be opened.
		if(localPath == null) {
			throw new PrepareDeleteException();
		}
	}

	@Override
	public String getFilePath() {
		return localPath;
	}

	@Override
	public String getDbLookupValue() {
		return String.valueOf(compositeId);
	}

	@Override
	public ContentValues makeDBContentValues() {
		ContentValues initialValues = new ContentValues();
		// _id and path are the columns getLocalDbData later reads back by compositeId.
		initialValues.put("_id", compositeId);
		initialValues.put("modified_date", modifiedDate);
		initialValues.put("crId", _id);
		initialValues.put("type", syncType.getShortName());
		initialValues.put("path", localPath);
		return initialValues;
	}


	/**
	 * Retrieves a media item from the MediaStore by id
	 * We'll get a file path, file size, added and modified date
	 */
	public void getContentResolverData() {
		Uri externalUri = null;
		Uri internalUri = null;
		if (syncType.equals(SyncType.AUDIO)) {
			externalUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			internalUri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		} else if (syncType.equals(SyncType.VIDEO)) {
			externalUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			internalUri = android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI;
		} else if (syncType.equals(SyncType.IMAGE)) {
			externalUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			internalUri = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}
		// A miss on external storage falls back to internal storage, and a miss there leaves the
		// fields unchanged.
		boolean result = queryUri(externalUri);
		if(!result) {
			queryUri(internalUri);
		}
	}

	private boolean queryUri(Uri mediaUri){

		String SORT_ORDER = MediaStore.MediaColumns.DATE_MODIFIED+" DESC";
		String[] PROJECTION = new String[] {
				MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DATE_ADDED,
				MediaStore.MediaColumns.DATE_MODIFIED,
				MediaStore.MediaColumns.SIZE};
		// The row id is bound as an argument rather than concatenated into the selection.
		String SELECTION = MediaStore.MediaColumns._ID + " = ?";
		String[] SELECTION_ARGS = {_id};

		Cursor cursor = null;
		try {
			cursor = MyApplicationAbstract.getAppContext().getContentResolver().query(
					mediaUri,
					PROJECTION,
					SELECTION, // select _id = ?
					SELECTION_ARGS,
					SORT_ORDER);

			/*
			 * If a valid cursor is returned, read the file data
			 */
			if (cursor != null) {
				// Column indices 0 to 3 follow the PROJECTION order: data path, added, modified,
				// size.
				if (cursor.moveToFirst()) {
					localPath = cursor.getString(0);

					addedDate = cursor.getLong(1); 
					addedDate = addedDate*1000;

					modifiedDate = cursor.getLong(2); 
					// A zero modified date takes the already scaled added date, so added
					// 1600000000 and modified 0 give modifiedDate 1600000000000.
					if(modifiedDate == 0) {
						modifiedDate = addedDate;
					} else {
						modifiedDate = modifiedDate*1000;
					}

					fileSize = cursor.getLong(3); 
					cursor.close();
					return true;
				} else {
					// Nulling the closed cursor stops the finally block from closing it a second
					// time.
					cursor.close();
					cursor = null;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public void getLocalDbData() {
		Cursor cursor = null;
		try {
			UpdateDbTask.open();
		} catch (SQLException e1) {
			JottaLog.ex(e1);
			// Returning here leaves localPath as it was, which prepareDelete then checks.
			return;
		}

		try {
			String SORT_ORDER = "_id ASC";
			String[] PROJECTION = new String[] {
					"path" };

			String SELECTION = "_id = ?";

			String[] SELECTION_ARGS = { String.valueOf(compositeId) };

			cursor = UpdateDbTask.db.query("backupMediaFilesTable", PROJECTION,
					SELECTION, SELECTION_ARGS, null, null, SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				// If several rows match, the path of the last one is kept.
				do {
					localPath = cursor.getString(cursor.getColumnIndex("path"));
				} while (cursor.moveToNext());
				cursor.close();
			}
		} catch (Exception e) {
			JottaLog.ex(e);
		} finally {
			if (cursor != null)	cursor.close();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediaFileItemInfo that = (MediaFileItemInfo) o;

		return compositeId == that.compositeId;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its high and low halves.
		return (int) (compositeId ^ (compositeId >>> 32));
	}

	@Override
	public String toString() {
		return "MediaFileItemInfo{" +
				"compositeId=" + compositeId +
				", _id='" + _id + '\'' +
				'}';
	}
}
