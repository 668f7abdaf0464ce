/*
 * Builds the upload work for one sync type per intent by comparing what is on the device with the
 * local backup tables and appending the missing items to the static uploadQueue that
 * SyncronizeService2 drains. Per-category sets mirror the items already queued, so a repeated scan
 * does not queue the same item twice, and popNextUpload removes an item from both the queue and
 * its set. A lock per sync type keeps two scans of one type from running at once.
 * removeAndStopCurrentUploads cancels running tasks and purges a type on a background thread, and
 * one static database handle is opened lazily by open() and closed in onDestroy.
 */
package com.elnebex.android.client.sync;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.IBinder;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.backup.contacts.data.BaseContactRecord;
import com.elnebex.android.client.backup.media.MediaReader;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.backup.smsmms.data.MmsMessage;
import com.elnebex.android.client.backup.smsmms.data.SmsMessage;
import com.elnebex.android.client.backup.smsmms.data.TextMessage;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UploadQueueProducerService extends IntentService {

	/**
	 * Shared by every instance and by the static close method; open() creates or reopens it on
	 * demand.
	 */
	private static SQLiteDatabase db;
	private static DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());

	/**
	 * Public FIFO shared with the consumer side; items are consumed in the order the scans
	 * appended them.
	 */
	public static BlockingQueue<AbstractFileItemInfo> uploadQueue = new LinkedBlockingQueue<>();
	/**
	 * Each set mirrors the queued items of its category and is checked before enqueueing;
	 * membership and removal rely on the item classes' equals and hashCode.
	 */
	private static Set<TextMessage> textMessageUploads =  Collections.synchronizedSet(new HashSet<TextMessage>());
	private static Set<BaseContactRecord> contactUploads =  Collections.synchronizedSet(new HashSet<BaseContactRecord>());
	private static Set<MediaFileItemInfo> mediaFileUploads =  Collections.synchronizedSet(new HashSet<MediaFileItemInfo>());
	private static Set<SingleFileUploadFileItemInfo> singleFileUploads =  Collections.synchronizedSet(new HashSet<SingleFileUploadFileItemInfo>());
	/**
	 * One lock per sync type, created on first use by getLock and never removed.
	 */
	public static Map<SyncType, Lock> mLocks = new HashMap<>();
	/**
	 * Each of these maps stores the newest count per type; the cacheAndReturn methods hand back
	 * the previous one.
	 */
	private static Map<SyncType, Integer> __cachedLocalContentCount = new HashMap<SyncType, Integer>();
	private static Map<SyncType, Integer> __cachedTotalUploadedContentCount = new HashMap<SyncType, Integer>();


	/**
	 * Matches this class's name against every running service the ActivityManager reports, logging
	 * the answer either way.
	 */
	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UploadQueueProducerService.class.getName().equals(service.service.getClassName())) {
				JottaLog.w("isServiceRunning?  YES!!!");
				return true;
			}
		}
		JottaLog.w("isServiceRunning?  NO!!!");
		return false;
	}

	/**
	 * Synchronized so two threads asking for the same type at once get one shared lock instead of
	 * each creating its own and scanning in parallel.
	 */
	private static synchronized Lock getLock(SyncType syncType) {
		Lock lock = mLocks.get(syncType);
		if (lock == null) {
			lock = new ReentrantLock();
			mLocks.put(syncType, lock);
		}
		return  lock;
	}

	public static boolean hasJobs() {
		return !uploadQueue.isEmpty();
	}


	/**
	 * Walks the queue in order and returns the first manual UPLOADS item without removing it, or
	 * null when none is queued.
	 */
	public static AbstractFileItemInfo getManualUploadItem() {
		AbstractFileItemInfo itemInfo = null;

		for (AbstractFileItemInfo listItem : uploadQueue) {
			if (SyncType.UPLOADS.equals(listItem.syncType)) {
				itemInfo = listItem;
				break;
			}
		}

		return itemInfo;
	}

	public static AbstractFileItemInfo peekAtNextUpload() {
		return uploadQueue.peek();
	}

	/**
	 * poll returns null on an empty queue. Dropping the item from its set lets a later scan queue
	 * it again if the table still does not show it as uploaded; an item of none of the four
	 * classes leaves only the queue.
	 */
	public static AbstractFileItemInfo popNextUpload() {
		AbstractFileItemInfo item = uploadQueue.poll();

		if (item != null) {
			if (item instanceof BaseContactRecord) {
				contactUploads.remove(item);
			} else if (item instanceof MediaFileItemInfo) {
				mediaFileUploads.remove(item);
			} else if (item instanceof TextMessage) {
				textMessageUploads.remove(item);
			} else if (item instanceof SingleFileUploadFileItemInfo) {
				singleFileUploads.remove(item);
			}
		}

		return item;
	}

	public static boolean hasElementsToUpload() {
		return !uploadQueue.isEmpty();
	}

	public static int elementsToUpload() {
		return uploadQueue.size();
	}

	/**
	 * Each call starts its own thread, so this returns before any of the seven purges has
	 * finished.
	 */
	public static void removeAllQueuedItems() {
		removeAndStopCurrentUploads(SyncType.CONTACTS);
		removeAndStopCurrentUploads(SyncType.IMAGE);
		removeAndStopCurrentUploads(SyncType.AUDIO);
		removeAndStopCurrentUploads(SyncType.VIDEO);
		removeAndStopCurrentUploads(SyncType.SMS);
		removeAndStopCurrentUploads(SyncType.MMS);
		removeAndStopCurrentUploads(SyncType.UPLOADS);
	}

	/**
	 * Remove all uploads for a specific SyncType. Kill current running uploads
	 * @param syncType
	 */

	public static void removeAndStopCurrentUploads(final SyncType syncType) {
		// Runs off the caller's thread, so right after the call returns the queue can still hold
		// items of this type.
		Thread removeItemsThread = new Thread() {
			@Override
			public void run() {
				if (!Thread.currentThread().isInterrupted()) {

					List<SyncronizeService2.ItemUploadWrapper> uploadWrappersToRemove = new ArrayList<>();

					// Only wrappers of this type that have a running task are cancelled (with
					// true) and taken out; wrappers with no task stay in threadUploadQueue.
					for (SyncronizeService2.ItemUploadWrapper uploadWrapper : SyncronizeService2.threadUploadQueue) {
						if(uploadWrapper != null && uploadWrapper.item != null && uploadWrapper.item.syncType.equals(syncType)) {
							if(uploadWrapper.runningTask != null){
								JottaLog.w("Running upload task>" + uploadWrapper.runningTask);
								uploadWrapper.runningTask.cancel(true);
								uploadWrappersToRemove.add(uploadWrapper);
							}
						}
					}
					SyncronizeService2.threadUploadQueue.removeAll(uploadWrappersToRemove);

					List<SyncronizeService2.ItemUploadWrapper> deleteWrappersToRemove = new ArrayList<>();

					// Same pass for delete tasks of this type in threadDeleteQueue.
					for (SyncronizeService2.ItemUploadWrapper deleteWrapper : SyncronizeService2.threadDeleteQueue) {
						if(deleteWrapper.item.syncType.equals(syncType)) {
							if(deleteWrapper.runningTask != null) {
								JottaLog.w("Running delete task>" + deleteWrapper.runningTask);
								deleteWrapper.runningTask.cancel(true);
								deleteWrappersToRemove.add(deleteWrapper);
							}
						}
					}
					SyncronizeService2.threadDeleteQueue.removeAll(deleteWrappersToRemove);

					// Entries with a null syncType are left in the queue.
					Iterator<AbstractFileItemInfo> uploadQueueIterator = uploadQueue.iterator();

					while(uploadQueueIterator.hasNext()) {
						UploadListItem item = uploadQueueIterator.next();
						if(item != null && item.syncType != null){
							if(item.syncType.equals(syncType)){
								uploadQueueIterator.remove();
							}
						}
					}

					// The three media types share one set, and SMS and MMS share another. Those keep
					// the entries still queued, so the other types in the same set keep theirs.
					if (SyncType.CONTACTS.equals(syncType)) {
						// Contacts and single-file uploads each have a set of their own, so those
						// sets are emptied outright.
						contactUploads.clear();
					} else if (SyncType.AUDIO.equals(syncType)) {
						mediaFileUploads.retainAll(uploadQueue);
					} else if (SyncType.IMAGE.equals(syncType)) {
						mediaFileUploads.retainAll(uploadQueue);
					} else if (SyncType.VIDEO.equals(syncType)) {
						mediaFileUploads.retainAll(uploadQueue);
					} else if (SyncType.SMS.equals(syncType)) {
						textMessageUploads.retainAll(uploadQueue);
					} else if (SyncType.MMS.equals(syncType)) {
						textMessageUploads.retainAll(uploadQueue);
					} else if (SyncType.UPLOADS.equals(syncType)) {
						singleFileUploads.clear();
					}
				}
			}
		};
		// Given the highest priority and a fixed name so the thread can be picked out in logs and
		// thread dumps.
		removeItemsThread.setPriority(Thread.MAX_PRIORITY);
		removeItemsThread.setName("removeAndStopCurrentUploads Thread");
		removeItemsThread.start();
	}

	public UploadQueueProducerService() {
		super("UploadQueueProducerService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		JottaLog.eee("onCreate");
		super.onCreate();
	}

	/**
	 * Reads the type name from the SYNC_TYPE_MSG extra; SyncType.valueOf throws for a name that is
	 * not a constant. Nothing happens when the extra is absent or auto-store is off for that type.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String value = null;

		if(intent.getExtras() != null) {
			value = intent.getExtras().getString("SYNC_TYPE_MSG");
		}

		if (value != null && JottaBackupPreferenceManager.isAutoStore(SyncType.valueOf(value))) {
			SyncType syncType = SyncType.valueOf(value);
			try {
				Lock lock = getLock(syncType);
				// Waits at most three seconds; if another scan of the same type still holds the
				// lock, this intent is dropped without a scan.
				if (lock.tryLock(3, TimeUnit.SECONDS)) {
					try {
						updateDataToUpload(syncType);
					} catch (Exception e) {
						JottaLog.ex(e);
					} finally {
						// Released in finally so a failed scan cannot leave the type locked for
						// later intents.
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				JottaLog.ex(e);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Closes the shared static database when the service goes away.
		JottaLog.w("!!!onDestroy!!!");
		closeStaticDB();
		super.onDestroy();
	}

	/**
	 * Stores the new count and returns the one before it, or -1 when there was none. Example: a
	 * first call with 40 returns -1, a following call with 42 returns 40.
	 */
	private int cacheAndReturnLastCachedLocalCountValue(SyncType syncType, int totalOnPhoneNowCount) {
		Integer lastCachedOnPhoneCount = __cachedLocalContentCount.get(syncType);
		__cachedLocalContentCount.put(syncType, totalOnPhoneNowCount);
		if(lastCachedOnPhoneCount==null){
			lastCachedOnPhoneCount=-1;
		}
		return lastCachedOnPhoneCount;
	}

	/**
	 * Same pattern for the uploaded total: the new value is stored and the previous one returned,
	 * with -1 on the first call for a type.
	 */
	private int cacheAndReturnLastCachedUploadedTotalValue(SyncType syncType, int totalUploadedNowCount) {
		Integer lastCachedTotalUploadedCount = __cachedTotalUploadedContentCount.get(syncType);
		__cachedTotalUploadedContentCount.put(syncType, totalUploadedNowCount);
		if (lastCachedTotalUploadedCount == null) {
			lastCachedTotalUploadedCount = -1;
		}
		return lastCachedTotalUploadedCount;
	}

	private void updateTotalLocalCountViewData(SyncType syncType, int totalOnPhoneNowCount) {
		// Publishes the device count and broadcasts the type name so listeners can refresh their
		// counters.
		SyncCounterHolder.setTotalOnPhoneFileTypeCounter(syncType, totalOnPhoneNowCount);
		Intent broadcastIntent = new Intent("ACTION_SYNCRONIZE_FILE_EVENT");
		broadcastIntent.putExtra("ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY", syncType.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(broadcastIntent);
	}

	/**
	 * Mutates the caller's list: items equal to one already wrapped in threadUploadQueue are
	 * dropped before the rest are appended. The consumer is started whenever the queue is
	 * non-empty, even if this call added nothing.
	 */
	private void addItemsToQueue(List<? extends AbstractFileItemInfo> toUpload) {
		JottaLog.eee("<<!>>toUpload>" + toUpload.size());
		for (SyncronizeService2.ItemUploadWrapper itemUploadWrapper : SyncronizeService2.threadUploadQueue) {
			toUpload.remove(itemUploadWrapper.item);
		}
		uploadQueue.addAll(toUpload);
		JottaLog.eee("<<!>>uploadQueue>"+uploadQueue.size());

		if (!uploadQueue.isEmpty()) {
			SyncronizeService2.startServiceIfNotRunning();
		}
	}

	/**
	 * UPLOADS is read from the upload table only; every other type first counts device and
	 * database items, publishes the device count and caches the database count, then branches by
	 * category. A type matching no branch is only counted. An exception skips stopSelf and reaches
	 * onHandleIntent.
	 */
	private void updateDataToUpload(SyncType syncType) throws Exception {
		int totalOnPhoneNowCount;
		int totalUploadedNowCount;

		JottaLog.eee("<<!>> START syncType>"+syncType);
		if(syncType.equals(SyncType.UPLOADS)){
			handleSingleFileUpload();
		} else {

			totalOnPhoneNowCount = LocalFilesCountTask.countAllOnLocalDevice(syncType);
			totalUploadedNowCount = LocalFilesCountTask.getLocalDbCountOfType(syncType);
			JottaLog.eee("<<!>> totalOnPhoneNowCount>" + totalOnPhoneNowCount);
			JottaLog.eee("<<!>> lastCachedOnPhoneCount>" + totalUploadedNowCount);
			updateTotalLocalCountViewData(syncType, totalOnPhoneNowCount);

			int lastCachedTotalUploadedCount = cacheAndReturnLastCachedUploadedTotalValue(syncType, totalUploadedNowCount);
			JottaLog.eee("<<!>> totalUploadedNowCount>" + totalUploadedNowCount);
			JottaLog.eee("<<!>> lastCachedTotalUploadedCount>" + lastCachedTotalUploadedCount);

			if (syncType.equals(SyncType.CONTACTS)) {
				handleContacts(totalOnPhoneNowCount, totalUploadedNowCount);
			} else if (syncType.isMediaType) {
				handleMediaFiles(syncType);
			} else if (syncType.equals(SyncType.MMS) || syncType.equals(SyncType.SMS)) {
				handleMMS_SMS(syncType);
			}
		}
		stopSelf();
	}

	/**
	 * Opens the database through UpdateDbTask and returns null if that fails; otherwise returns
	 * rows with uploaded = 0 in _id order. A query error is logged and the rows read so far are
	 * returned.
	 */
	public  List<SingleFileUploadFileItemInfo> getSingleFileUploadsQueue() {
		List<SingleFileUploadFileItemInfo> singleFileUploadFileItemInfos = new ArrayList<>();
		try {
			UpdateDbTask.open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}

		Cursor cursor = null;

		try {

			final String SORT_ORDER = "_id ASC";

			//fetch path to resources to upload
			String[] projection = { "uri", "uploadBasePath" };

			//fetch NOT YET uploaded resources where uploaded field is false (0)
			String where = "uploaded = 0";

			cursor = UpdateDbTask.db.query("uploadQueueTable", projection, where, null, null, null, SORT_ORDER);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String imgUri = cursor.getString(cursor.getColumnIndex("uri"));
						String uploadBasePath = cursor.getString(cursor.getColumnIndex("uploadBasePath"));
						singleFileUploadFileItemInfos.add(new SingleFileUploadFileItemInfo(imgUri, uploadBasePath));

					} while (cursor.moveToNext());
					cursor.close();

				}
			}

		} catch (Exception e) {
			JottaLog.ex(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return singleFileUploadFileItemInfos;
	}

	private void handleSingleFileUpload() {
		// Rows an earlier scan queued are filtered out against singleFileUploads, and the
		// remaining ones are recorded there before they reach the queue.
		List<SingleFileUploadFileItemInfo> singleFileUploadFileItemInfos =  getSingleFileUploadsQueue();
		// Rows an earlier scan queued are not queued again.
		singleFileUploadFileItemInfos.removeAll(singleFileUploads);
		singleFileUploads.addAll(singleFileUploadFileItemInfos);
		addItemsToQueue(singleFileUploadFileItemInfos);

	}

	/**
	 * SMS and MMS differ only in the inbox and sent URIs; both are read with the same _id and date
	 * projection in ascending _id order.
	 */
	public void handleMMS_SMS(SyncType syncType) throws Exception {
		String sortby = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		Uri inboxUri = null;
		Uri sentUri = null;

		if(syncType.equals(SyncType.MMS)) {
			sortby = "_id ASC";
			projection = new String[]{"_id", "date"};
			inboxUri = BackupConstants.MMS_INBOX_CONTENT_URI;
			sentUri = BackupConstants.MMS_SENT_CONTENT_URI;

		} else if(syncType.equals(SyncType.SMS)){
			sortby = "_id ASC";
			projection = new String[]{"_id", "date"};
			inboxUri = BackupConstants.SMS_INBOX_CONTENT_URI;
			sentUri = BackupConstants.SMS_SENT_CONTENT_URI;
		}

		List<Long> inboxIds = MediaReader.queryAndroidContentResolverForTextMessages(syncType, inboxUri, projection, selection, selectionArgs, sortby);
		List<Long> sentIds = MediaReader.queryAndroidContentResolverForTextMessages(syncType, sentUri, projection, selection	, selectionArgs, sortby);

		// Merging into a set means an id returned by both the inbox and sent queries is counted
		// once.
		Set<Long> combinedRes = new HashSet<>();
		combinedRes.addAll(inboxIds);
		combinedRes.addAll(sentIds);

		Long[] textMessagesOnPhone = combinedRes.toArray(new Long[combinedRes.size()]);
		Long[] textMessagesUploaded = getListOfUploadedTextMessages(syncType);

		// toUpload holds device ids missing from the backup table; toRemove is the reverse
		// difference and is only logged.
		List<TextMessage> toUpload = getLongTextMessageArrayDiff(syncType, textMessagesOnPhone, textMessagesUploaded);
		List<TextMessage> toRemove = getLongTextMessageArrayDiff(syncType, textMessagesUploaded, textMessagesOnPhone);

		JottaLog.eee("<<!>> toUpload>"+toUpload.size());
		JottaLog.eee("<<!>> toRemove>"+toRemove.size());

		// Messages already waiting in the queue are removed before the rest are recorded and
		// enqueued.
		toUpload.removeAll(textMessageUploads);
		textMessageUploads.addAll(toUpload);

		addItemsToQueue(toUpload);
	}

	/**
	 * Nested scan that keeps ids of array1 not present in array2, skipping zero ids. Example:
	 * array1 {0, 5, 7} with array2 {5} yields one message, for id 7. MMS ids become MmsMessage,
	 * SMS ids SmsMessage, and any other type yields an empty list.
	 */
	private List<TextMessage> getLongTextMessageArrayDiff(SyncType syncType, Long[] array1, Long[] array2) {
		List<TextMessage> list = new ArrayList<TextMessage>();
		boolean b = false;
		for (Long x : array1) {
			b = false;
			if(x == 0) continue;
			for (Long y : array2) {
				if (x.equals(y)) {
					b = true;
					break;
				}
			}
			if (!b) {
				if(syncType.equals(SyncType.MMS)) {
					list.add(new MmsMessage(x));
				} else if(syncType.equals(SyncType.SMS)) {
					list.add(new SmsMessage(x));
				}
			}
		}
		return list;
	}

	private void handleMediaFiles(SyncType syncType) {
		// Device ids for this media type are compared with the backupMediaFilesTable rows of the
		// same type.
		Long[] mediaFilesOnPhone = MediaReader.queryAndroidContentResolverForMediaFiles(syncType);
		Long[] mediaFilesUploaded =  getListOfUploadedMediaFilesFromDB(syncType);

		List<MediaFileItemInfo> toUpload = getLongArrayDiff(syncType, mediaFilesOnPhone, mediaFilesUploaded);

		JottaLog.eee("<<!>> toUpload>" + toUpload.size());
		// Items already in mediaFileUploads are dropped before the rest are recorded and enqueued.
		toUpload.removeAll(mediaFileUploads);
		mediaFileUploads.addAll(toUpload);

		addItemsToQueue(toUpload);
	}

	/**
	 * Same difference as for text messages: ids of array1 absent from array2, with zeros skipped,
	 * each wrapped as a MediaFileItemInfo of the given type.
	 */
	private List<MediaFileItemInfo> getLongArrayDiff(SyncType syncType, Long[] array1, Long[] array2) {
		List<MediaFileItemInfo> list = new ArrayList<MediaFileItemInfo>();
		boolean b = false;
		for (Long x : array1) {
			b = false;
			if(x == 0) continue;
			for (Long y : array2) {
				if (x.equals(y)) {
					b = true;
					break;
				}
			}
			if (!b) {
				list.add(new MediaFileItemInfo(syncType, x));
			}
		}
		return list;
	}

	private void handleContacts(int totalOnPhoneNowCount, int totalUploadedNowCount) {
		//Arrays are sized with 100 extra rows beyond the counted totals.
		long[][] contactIdsFromContentResolver = MediaReader.queryAndroidContentResolverForContacts(totalOnPhoneNowCount+100);
		// The database array is zero-initialized, so rows beyond the stored contacts stay {0, 0};
		// the diff skips them because their first column is zero.
		long[][] contactIdsFromDB = getListOfUploadedContactsIdFromDB(totalUploadedNowCount+100);

		// Only the first column, the id, takes part in the comparison; both id lists are sorted so
		// order does not matter.
		long[] compIdOnP = new long[contactIdsFromContentResolver.length];
		int x = 0;
		for (long[] lOnP : contactIdsFromContentResolver) {
			compIdOnP[x++] = lOnP[0];
		}
		Arrays.sort(compIdOnP);

		long[] compIdOnD = new long[contactIdsFromDB.length];
		x = 0;
		for (long[] lOnD : contactIdsFromDB) {
			compIdOnD[x++] = lOnD[0];
		}
		Arrays.sort(compIdOnD);

		// Arrays.equals also compares lengths. Example: device ids {3, 1} and stored ids {1, 3},
		// with the same amount of padding, sort to the same array and the diff is skipped; arrays
		// of different length always go on to the diff.
		if (!Arrays.equals(compIdOnD, compIdOnP)) {
			List<BaseContactRecord> toUpload = getLongArrayDiff(contactIdsFromContentResolver, contactIdsFromDB, false);
			List<BaseContactRecord> toRemove = getLongArrayDiff(contactIdsFromDB, contactIdsFromContentResolver, true);

			JottaLog.eee("<<!>> toUpload>" + toUpload.size());
			JottaLog.eee("<<!>> toRemove>" + toRemove.size());

			toUpload.removeAll(contactUploads);
			contactUploads.addAll(toUpload);

			addItemsToQueue(toUpload);
		}
	}

	/**
	 * Matches rows on the first column only and builds each new record from both columns of the
	 * unmatched row; rows whose first column is zero are skipped.
	 */
	private List<BaseContactRecord> getLongArrayDiff(long[][] array1, long[][] array2, boolean remove) {
		List<BaseContactRecord> list = new ArrayList<BaseContactRecord>();
		boolean flag = false;
		for (long[] x : array1) {
			flag = false;
			if(x[0] == 0) continue;
			for (long[] y : array2) {
				if (x[0] == y[0]) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				list.add(new BaseContactRecord(x[0], x[1]));
			}
		}
		return list;
	}

	/**
	 * Precondition: arraySize must be at least the number of stored rows, or the fill loop indexes
	 * past the array. Column 0 takes _id and column 1 contactId. Returns null when the database
	 * cannot be opened.
	 */
	public long[][] getListOfUploadedContactsIdFromDB(int arraySize) {
		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}
		long[][] listOfUploaded = new long[arraySize][2];
		Cursor cursor = null;
		int x = 0;
		try {
			String[] projection = new String[]{"_id", "contactId"};
			cursor = db.query("backupContactsTable", projection, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					listOfUploaded[x][0] = cursor.getLong(cursor.getColumnIndex("_id"));
					listOfUploaded[x][1] = cursor.getInt(cursor.getColumnIndex("contactId"));
					x++;
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return listOfUploaded;
	}


	/**
	 * Throws for any type other than MMS or SMS before touching the database; returns null if
	 * opening fails and the ids read so far if the query fails.
	 */
	public Long[] getListOfUploadedTextMessages(SyncType syncType) throws Exception {
		String TABLE_NAME = null;
		if(syncType.equals(SyncType.MMS)) {
			TABLE_NAME = "backupMmsTable";
		} else if(syncType.equals(SyncType.SMS)) {
			TABLE_NAME = "backupSmsTable";
		} else{
			throw new Exception("Wrong sync type");
		}

		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}
		List<Long> listOfUploaded = new ArrayList<>();
		Cursor cursor = null;
		try {
			final String SORT_ORDER = "_id ASC";
			String[] projection = new String[]{"_id"};
			cursor = db.query(TABLE_NAME, projection, null, null, null, null, SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					listOfUploaded.add(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
				} while (cursor.moveToNext());
				cursor.close();

			}
		} catch (Exception e) {
			JottaLog.ex(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listOfUploaded.toArray(new Long[listOfUploaded.size()]);
	}

	/**
	 * Returns the _id values of backupMediaFilesTable rows whose type column equals the type's
	 * short name, ascending; null if the database cannot be opened.
	 */
	public Long[] getListOfUploadedMediaFilesFromDB(SyncType syncType) {
		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}
		List<Long> listOfUploaded = new ArrayList<>();
		Cursor cursor = null;
		try {
			final String SORT_ORDER = "_id ASC";
			String[] projection = new String[]{"_id"};
			String selection = "type = ?";
			String[] selectionArgs = new String[]{syncType.getShortName()};
			cursor = db.query("backupMediaFilesTable", projection, selection, selectionArgs, null, null, SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					listOfUploaded.add(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
				} while (cursor.moveToNext());
				cursor.close();

			}
		} catch (Exception e) {
			JottaLog.ex(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listOfUploaded.toArray(new Long[listOfUploaded.size()]);
	}

	/**
	 * Keeps the existing handle while it is open and only asks the helper for a new one when it is
	 * null or closed.
	 */
	public void open() throws SQLException {
		if(db==null || !db.isOpen())
		{
			db = DBHelper.getWritableDatabase();
		}
	}

	/**
	 * Closes the handle and the helper; a later open() gets a fresh database from the helper.
	 */
	public static void closeStaticDB(){
		if(db!=null && db.isOpen()) {
			try {
				db.close();
				DBHelper.close();
			} catch (SQLiteException e) {
				JottaLog.ex(e);
			}
		}
	}

}
