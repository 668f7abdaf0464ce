/*
 * Represents one SMS message to back up. makeFile loads its fields from the SMS inbox by
 * messageId, falling back to the sent box. It then writes the Gson JSON of the whole object to a
 * file named after the id with ".sms" in the temp directory and returns it.
 * SmsMmsUtility.convertFileToSms can parse such JSON back into an SmsMessage. Unlike MmsMessage,
 * the date column is copied unscaled into addedDate, modifiedDate and timestamp.
 */
package com.elnebex.android.client.backup.smsmms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SmsMessage extends TextMessage {

	public SmsMessage(){
		// default construktor
	}

	public SmsMessage(long id){
		this.messageId = id;
		this.syncType = SyncType.SMS;
	}

	@Override
	public void prepareDelete() throws Exception {
	}

	@Override
	public String getFilePath() {
		localPath = messageId + ".sms";
		return localPath;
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
	public File makeFile() throws PreProcessUploadException {
		// Fields are read from the provider before serialising, and exceptions here propagate
		// without this method's extra wrapping.
		makeTextMessageObject();
		isTempFile = true; //Flags the file as temporary.
		Gson g = new Gson();
		try {
			// Uses the same name getFilePath produces, so both agree on localPath.
			localPath = messageId + ".sms";
			File tmpFile = new File(SyncConstants.getTempDir(), localPath);
			tempFilePath = tmpFile.getAbsolutePath();
			// The temp file is removed at JVM exit if it is still present.
			tmpFile.deleteOnExit();
			final FileWriter fw = new FileWriter(tmpFile);
			try (BufferedWriter out = new BufferedWriter(fw)) {
		        String json = g.toJson(this);
		        // Only the path is logged, not the JSON content.
		        JottaLog.w("Json>"+localPath);
				out.write(json);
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
			final String[] PROJECTION = new String[] { "_id", "thread_id", "address", "person", "date", "body" };
			String SELECTION = "_id = ?";
			String[] SELECTION_ARGS = { Long.toString(this.messageId) };

			boolean inbox = true;
			Context context = MyApplicationAbstract.getAppContext();
			cursor = context.getContentResolver().query(BackupConstants.SMS_INBOX_CONTENT_URI,
					PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
			/*
			 * Fall back to the sent box when the message is not in the inbox
			 */
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = context.getContentResolver().query(BackupConstants.SMS_SENT_CONTENT_URI,
						PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
				// Marks the message as sent. If neither box has the id, the fields keep their
				// defaults and no exception is thrown.
				inbox = false;
			}
			if (cursor != null && cursor.moveToFirst()) {
				// Index 4 is the date column per PROJECTION, and it is stored as read with no
				// scaling.
				this.addedDate = cursor.getLong(4);
				this.modifiedDate = cursor.getLong(4);
				this.threadId = cursor.getLong(1);
				this.address = cursor.getString(2);
				this.timestamp = cursor.getLong(4);
				this.body = cursor.getString(5);
				this.isInbox = inbox;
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
