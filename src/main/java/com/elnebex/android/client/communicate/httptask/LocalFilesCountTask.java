/*
 * Counts, for one sync type, how many items exist on the device and how many rows the local
 * database holds for that type, and writes both into the shared SyncTaskInfo. doInBackground takes
 * a per-type lock from a static map so that only one count per type runs at a time. It then calls
 * countAllOnLocalDevice, which queries MediaStore, SMS/MMS or raw contacts through the content
 * resolver, and getLocalDbCountOfType, which runs a count(*) over the type's table. The database
 * connection and its helper are static and shared by every instance; open must run before
 * queryForTypeCount, and closeStaticDB closes both for all of them.
 */
package com.elnebex.android.client.communicate.httptask;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalFilesCountTask extends JottaAsyncTask<Void,Void,Void> {
	protected SyncTaskInfo task = null;
	/**
	 * Static, so one helper and one connection serve every instance; open() reuses db while it
	 * stays open and reopens it otherwise.
	 */
	private static DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
	private static SQLiteDatabase db;
	

	public LocalFilesCountTask(SyncTaskInfo task) {
		this.task = task;
	}
	/**
	 * Public and static, so it is shared across all instances; getLock fills it lazily with one
	 * lock per SyncType.
	 */
	public static Map<SyncType, Lock> mLocks = new HashMap<SyncType, Lock>();

	/**
	 * Synchronized on the class so that two threads asking for the same type at once cannot each
	 * create and store a different lock; both receive the same ReentrantLock.
	 */
	private static synchronized Lock getLock(SyncType syncType){
		  Lock lock = mLocks.get(syncType); // get any existing lock
		  if(lock == null) { // else create a new one if it doesn't exist
		    lock = new ReentrantLock();
		    mLocks.put(syncType, lock);
		  }
		  return lock;
		}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		JottaLog.d("doInBackground!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// A task cancelled before it starts skips the lock and leaves task untouched.
		if(isCancelled()) return null;
		SyncType type = task.type;
		Lock lock = getLock(type);
		// Waits up to 10 seconds for another count of the same type to finish; on timeout acquired
		// is false, the counts are skipped and task keeps its earlier values.
		try {
			// only one count per sync type at a time
			boolean acquired = lock.tryLock(10, TimeUnit.SECONDS);
			JottaLog.e("<<!>> acquired lock>"+acquired);			
			if (acquired) {
				try {
					int totalOnPhone = countAllOnLocalDevice(type);
					int totalUploaded = getLocalDbCountOfType(type);
					JottaLog.w("S"+type+"-----------------totalOnPhone->"+totalOnPhone);
					JottaLog.w("S"+type+"-----------------totalUploaded->"+totalUploaded);
					// Any exception from either count is logged and the fields not yet set keep
					// their old values. For example, 120 photos on the phone and 80 rows in the
					// table give totalNumberOfFiles 120, filesUploaded 80 and a description of 120
					// followed by typeName.
					task.totalNumberOfFiles = totalOnPhone;
					task.filesUploaded.set( totalUploaded);
					task.description = task.totalNumberOfFiles + " " + task.typeName;
				}catch (Exception e) {
					JottaLog.ex(e);
				}finally {
					// The unlock is in finally so that a failed count does not block later counts
					// of the same type.
					lock.unlock(); // someone else can now run the code
				}
			}
		}
		catch (InterruptedException e) {
			// Interrupted while waiting, so the lock was never taken and there is nothing to
			// unlock.
			JottaLog.ex(e);
		}
		
		return null;
	}

	/**
	 * Media types filter on a type column holding the lowercased enum name, so IMAGE gives type =
	 * 'image'; other types count every row of type.dbTableName. Returns 0 if the database cannot
	 * be opened or the count row cannot be read.
	 */
	public static int getLocalDbCountOfType(SyncType type) {
		String where = null;
		String[] whereparams = null;
		if (type.isMediaType) {
			where = "type=?";
			whereparams = new String[] { type.toString().toLowerCase() };
		}
		Cursor cursor = null;
		long ret = 0L;
		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return (int) ret;
		}
		cursor = queryForTypeCount(type, where, whereparams);

		if (cursor != null) {
			try {
			// count(*) yields a single row, so the first column of that row is the count.
			cursor.moveToFirst();
			ret = cursor.getInt(0);
			} catch (Exception e) {
				JottaLog.d(e.getMessage());
			}finally {
				cursor.close();
			}
		}

		return (int) ret;
	}

	/**
	 * Needs open() to have run first, because db is the static connection that open sets. The
	 * caller must close the returned cursor.
	 */
	public static Cursor queryForTypeCount(SyncType type, String where, String[] whereparams) {
		String[] projection = new String[] { "count(*) AS count" };
		final Cursor c = db.query(type.dbTableName, projection, where, whereparams, null, null, null);

		return c;

	}
	/**
	 * Calls getReadableDatabase only when no connection is open, so repeated calls reuse one
	 * connection.
	 */
	public static void open() throws SQLException {
		if (db == null || !db.isOpen())
			db = DBHelper.getReadableDatabase();
	}
	/**
	 * Closes the shared connection for every user of this class. The helper is closed only if db
	 * was open, and each close logs its own failure so that one failing does not skip the other.
	 */
	public static void closeStaticDB() {
		if(db != null && db.isOpen()) {
			try {
				db.close();
			}catch (Exception e) {
				JottaLog.ex(e);
			}
			
			try {
				DBHelper.close();
			}catch (Exception e) {
				JottaLog.ex(e);
			}			
		}
		
	}


	
	/**
	 * Returns 0 without querying when the type lacks its permissions. Media types count distinct
	 * file paths, so several entries for one file count once, and the external and internal totals
	 * are summed. SMS and MMS sum inbox and sent, and contacts count raw contacts not flagged
	 * deleted. A type with no branch throws IllegalStateException.
	 */
	public static int countAllOnLocalDevice(SyncType syncType){
		int ret = 0;
		if (syncType.hasPermissions()) {
			String where = null;
			
			// For SMS and MMS these two variables hold the inbox and sent URIs rather than storage
			// locations.
			Uri MEDIA_CONTENT_URI_EXTERNAL;
			Uri MEDIA_CONTENT_URI_INTERNAL;
			if (syncType.equals(SyncType.AUDIO)) {
				String[] projection = new String[] { "count(distinct "+MediaStore.Audio.Media.DATA +") AS count " };
				MEDIA_CONTENT_URI_EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				MEDIA_CONTENT_URI_INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				

				int ext = countQueryContentUri(MEDIA_CONTENT_URI_EXTERNAL, projection, where, null);
				int internal = countQueryContentUri(MEDIA_CONTENT_URI_INTERNAL, projection, where, null);
				ret = internal+ext;
			} else if (syncType.equals(SyncType.VIDEO)) {
				String[] projection = new String[] { "count(distinct "+MediaStore.Video.VideoColumns.DATA +") AS count " };
				MEDIA_CONTENT_URI_EXTERNAL = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				MEDIA_CONTENT_URI_INTERNAL = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
				
				int ext = countQueryContentUri(MEDIA_CONTENT_URI_EXTERNAL, projection, where, null);
				int internal = countQueryContentUri(MEDIA_CONTENT_URI_INTERNAL, projection, where, null);
				ret = internal+ext;
			} else if (syncType.equals(SyncType.IMAGE)) {
				String[] projection = new String[] { "count(distinct "+MediaStore.Images.Media.DATA +") AS count " };
				MEDIA_CONTENT_URI_EXTERNAL = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				MEDIA_CONTENT_URI_INTERNAL = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
				

				int ext = countQueryContentUri(MEDIA_CONTENT_URI_EXTERNAL, projection, where, null);
				int internal = countQueryContentUri(MEDIA_CONTENT_URI_INTERNAL, projection, where, null);
				
				ret = internal+ext;
			} else if (syncType.equals(SyncType.MMS)) {
				String[] projection = new String[] { "count(1) AS count " };
				MEDIA_CONTENT_URI_EXTERNAL = BackupConstants.MMS_INBOX_CONTENT_URI;
				MEDIA_CONTENT_URI_INTERNAL = BackupConstants.MMS_SENT_CONTENT_URI;
				
				int ext = countQueryContentUri(MEDIA_CONTENT_URI_EXTERNAL, projection, where, null);
				int internal = countQueryContentUri(MEDIA_CONTENT_URI_INTERNAL, projection, where, null);
				return internal+ext;
			} else if (syncType.equals(SyncType.SMS)) {
				String[] projection = new String[] { "count(1) AS count " };
				MEDIA_CONTENT_URI_EXTERNAL = BackupConstants.SMS_INBOX_CONTENT_URI;
				MEDIA_CONTENT_URI_INTERNAL = BackupConstants.SMS_SENT_CONTENT_URI;
				
				int ext = countQueryContentUri(MEDIA_CONTENT_URI_EXTERNAL, projection, where, null);
				int internal = countQueryContentUri(MEDIA_CONTENT_URI_INTERNAL, projection, where, null);
				ret = internal+ext;
			}
			else if (syncType.equals(SyncType.CONTACTS)) {
					int totalContacts = 0;
					where = ContactsContract.RawContacts.DELETED + " = ?";
					String[] selectionArgs = new String[] { "0" };
					
					
					Cursor contactRawCur = null;
					try{
					  // Counts the rows of the whole cursor instead of reading a count column; a
					  // cursor with no rows leaves the total at 0.
					  contactRawCur = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, where, selectionArgs, null);
					  if (contactRawCur != null){
					    if (contactRawCur.moveToFirst())
					    totalContacts = contactRawCur.getCount();
					  }
					}catch (Exception e) {
						JottaLog.ex(e);
					}finally {
						if (contactRawCur != null){
							contactRawCur.close();
						}
					}
					ret =  totalContacts;
					
			}else {
				JottaLog.w("Missing sync type");
				throw new IllegalStateException("Missing sync type");
			}
		}
		return ret;
	}
	
	/**
	 * Reads the first column of the first row, which the callers' count projections make the
	 * count. A null cursor, an empty result or any exception gives 0, and the cursor is always
	 * closed.
	 */
	private static int countQueryContentUri(Uri content_uri, String[] projection, String where, String[] whereparams){
		int ret = 0;
		Cursor cursor  = null;
		try{
			cursor =  MyApplicationAbstract.getAppContext().getContentResolver().query(content_uri, projection, where, whereparams, null);

			if(cursor!=null&&cursor.moveToFirst()){					
				ret = cursor.getInt(0);				
			}			
		}catch (Exception e) {
			JottaLog.ex(e);
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
			
		return ret; 
	}
	
}
