/*
 * Represents one MMS message to back up, looked up by messageId first in the inbox and then in the
 * sent box. makeFile first calls makeTextMessageObject, which fills date, subject, thread, box and
 * sender and passes the object to MediaReader.getMmsFile. It then writes a temp file named after
 * the id with ".mms". The file holds the Gson JSON of the object, followed by the attachment's raw
 * base64 characters. Those characters are taken out of the object before serialising, so they
 * appear only once, after the JSON.
 */
package com.elnebex.android.client.backup.smsmms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.backup.media.MediaReader;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class MmsMessage extends TextMessage {

	public MmsFile file;
	public String subject;

	public MmsMessage(){
		// default constructor
	}

	public MmsMessage(long id){
		this.messageId = id;
		this.syncType = SyncType.MMS;
	}

	@Override
	public void prepareDelete() throws Exception {
	}

	@Override
	public String getDbLookupValue() {
		return String.valueOf(messageId);
	}

	@Override
	public ContentValues makeDBContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", messageId);
		return initialValues;
	}


	@Override
	public String getFilePath() {
		// Also sets localPath, so any call to this getter updates that field.
		localPath = messageId + ".mms";
		return localPath;
	}

	@Override
	public File makeFile() throws PreProcessUploadException {
		// Fields must be loaded before serialising; exceptions here propagate without this
		// method's extra wrapping.
		makeTextMessageObject();
		isTempFile = true;
		Gson g = new Gson();
		try {
			File tmpFile = new File(SyncConstants.getTempDir(), getFilePath());
			tempFilePath = tmpFile.getAbsolutePath();
			// The temp file is removed when the JVM exits if nothing deletes it sooner.
			tmpFile.deleteOnExit();
			FileWriter fw = new FileWriter(tmpFile);
			try (BufferedWriter out = new BufferedWriter(fw)) {
				// With no attachment, an empty array means only the JSON is written.
				char[] fileData = new char[0];
				if(file != null){
					fileData = file.getBase64EncodedChars();
					// A null field is skipped by Gson's default settings. It is not restored
					// afterwards, so a second makeFile on the same object writes no attachment
					// data.
					file.setBase64EncodedFileChars(null);
				}
		        String json = g.toJson(this);
				out.write(json);
				// The attachment characters follow the JSON directly, with no separator.
				out.write(fileData);
			}
			return tmpFile;
		} catch (Exception e) {
			JottaLog.ex(e);
			throw new PreProcessUploadException(e);
		}
	}

	public void makeTextMessageObject() throws PreProcessUploadException {
		Cursor cursor = null;
		try {
			String SORT_ORDER = "_id ASC";
			final String[] PROJECTION = new String[] { "_id", "date", "sub", "thread_id", "msg_box" };
			String SELECTION = "_id = ?";
			String[] SELECTION_ARGS = { Long.toString(messageId) };

			boolean inbox = true;
			Context context = MyApplicationAbstract.getAppContext();
			cursor = context.getContentResolver().query(BackupConstants.MMS_INBOX_CONTENT_URI,
					PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
			/*
			 * Fall back to the sent box when the message is not in the inbox
			 */
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = context.getContentResolver().query(BackupConstants.MMS_SENT_CONTENT_URI,
						PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
				// Records that the message was found in the sent box. If that query is also empty,
				// no fields are set and no error is raised.
				inbox = false;
			}
			if (cursor != null && cursor.moveToFirst()) {
				// The date column is multiplied by 1000 for the file dates but kept unscaled in
				// timestamp. For example, 1700000000 gives addedDate 1700000000000 and timestamp
				// 1700000000.
				addedDate = (cursor.getLong(1)*1000);
				modifiedDate = (cursor.getLong(1)*1000);
				this.timestamp = cursor.getLong(1);
				this.subject = cursor.getString(2);
				this.threadId = cursor.getLong(3);
				this.address = MediaReader.getMmsFrom(messageId);
				this.isInbox = inbox;
				this.msg_box = cursor.getInt(4);

				MediaReader.getMmsFile(messageId, this);
			}
		} catch (Exception e) {
			JottaLog.ex(e);
			throw new PreProcessUploadException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
