/*
 * Keeps one shared, ordered list of per-type backup counters (total local files and files
 * uploaded) and tells the UI about changes through app broadcasts. initSyncCounter starts one
 * background count per backup sync option, and each finished count adds its result to
 * __loadedCountTasks; once the list is as long as the option list, the list is sorted and an
 * all-loaded broadcast is sent. Later refreshes run the same count and copy the new numbers into
 * the existing entry. Upload events then move filesUploaded up or down through compare-and-set,
 * kept between zero and totalNumberOfFiles.
 */
package com.elnebex.android.client;

import android.content.Intent;

import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncCounterHolder {

	/**
	 * Set while a first load is running so repeated calls don't start duplicate counts; it is
	 * cleared only when an initial count finds the list complete.
	 */
	private static AtomicBoolean initLock = new AtomicBoolean(false);
	public static List<SyncTaskInfo> __loadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>()); // Supposed to mirror the settings-list of syncTasks


	/**
	 * Returns at once while a load is running; otherwise it fetches the backup options and starts
	 * one count per option with isInit true.
	 */
	public static void initSyncCounter() {
		
		if(initLock.get()) {
			return;
		}
		
		initLock.set(true);
		
		List<SyncTaskInfo> syncTaskInfos = new ArrayList<>();
		syncTaskInfos.addAll(BackupUtil.getSyncOptions(SyncAction.BACKUP));
		
		for(SyncTaskInfo syncTaskInfo : syncTaskInfos) {
			executeFolderCount(syncTaskInfo, true);
		}
	}

	
	/**
	 * Counts as in sync only when every entry with include set has filesUploaded equal to
	 * totalNumberOfFiles; entries with include unset are ignored. If the list is still incomplete,
	 * it starts a load and reports false.
	 */
	public static boolean isAllInSync() {
		if(allTasksLoaded()){
			for(SyncTaskInfo loadedCountTask : __loadedCountTasks) {
				if(loadedCountTask.include) {
					if(loadedCountTask.totalNumberOfFiles!=loadedCountTask.filesUploaded.get()) {
						return false;
					}
				}
			}
		} else {
			initSyncCounter();
			return false;
		}

		return true;
	}

	public static void reset() {
		__loadedCountTasks.clear();
	}
	
	/**
	 * Completeness is judged only by count: for example, three backup options and three entries
	 * gives true, whatever those entries hold.
	 */
	public static boolean allTasksLoaded() {
		return __loadedCountTasks.size()==BackupUtil.getSyncOptions(SyncAction.BACKUP).size();
	}

	
	/**
	 * isInit tells the callback whether this is the first load (it may finish the load and send
	 * the all-loaded broadcast) or a refresh (it sends a per-type broadcast).
	 */
	private static void executeFolderCount(SyncTaskInfo  syncTaskInfo, final boolean isInit) {
		LocalFilesCountTask folderCountTask = new LocalFilesCountTask(syncTaskInfo) {
			@Override
			protected void onPostExecute(Void result) {
				JottaLog.e("!!!onPostExecute!!!");
				// A first result for a type is appended; a repeat result is copied into the entry
				// already listed, so other code keeps the same object.
				if(!__loadedCountTasks.contains(task)) {
					__loadedCountTasks.add(task);
				} else {
					SyncTaskInfo syncInfo = getTaskOfTtype(task.type);
					syncInfo.filesUploaded.set(task.filesUploaded.get());
					syncInfo.totalNumberOfFiles=task.totalNumberOfFiles;

					if (!isInit) {
						Intent bi = new Intent("ACTION_SYNCRONIZE_TASKS_LOADED");
						bi.putExtra("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY", task.type.toString());
						MyApplicationAbstract.getAppContext().sendBroadcast(bi);
					}
				}
				
				// Only the count that completes the list sorts it, frees initLock and sends the
				// all-loaded broadcast.
				if(isInit && allTasksLoaded()) {
					Collections.sort(__loadedCountTasks, new Comparator<SyncTaskInfo>() {

						@Override
						public int compare(SyncTaskInfo lhs, SyncTaskInfo rhs) {
							// Sorts by type.order from highest to lowest, so orders 1, 3, 2 end up
							// as 3, 2, 1.
							return (lhs.type.order>rhs.type.order ? -1 : (lhs.type.order==rhs.type.order ? 0 : 1));
						}
					});
					initLock.set(false);
					Intent bi = new Intent("ACTION_SYNCRONIZE_TASKS_LOADED");
					bi.putExtra("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY", "ACTION_ALL_TASKS_LOADED_KEY");
					MyApplicationAbstract.getAppContext().sendBroadcast(bi);
				}
			}
		};
		
		folderCountTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}
	
	/**
	 * Starts a fresh non-initial count for every type already in the list.
	 */
	public static void refreshAllTasks() {
		for(SyncTaskInfo loadedCountTask : __loadedCountTasks) {
			refreshItemCounts(loadedCountTask.type);
		}
	}
	
	public static void refreshItemCounts(SyncType type) {
		executeFolderCount(getTaskOfTtype(type), false);
	}
	

	/**
	 * Does nothing unless auto-store is on for the type or the type is in the list. The new value
	 * is capped at the total: with 9 of 10 it becomes 10, and at 10 it stays 10, but the view
	 * update is still sent.
	 */
	public static void incrementUploadedFiles(SyncType type) {
		if (JottaBackupPreferenceManager.isAutoStore(type)) {

			SyncTaskInfo syncTaskInfo = getTaskOfTtype(type);

			if (syncTaskInfo != null) {
				JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);
				int unow = syncTaskInfo.filesUploaded.get();
				AtomicInteger filesUploaded = syncTaskInfo.filesUploaded;
				// Retry when another thread changed the counter in between
				if (!filesUploaded.compareAndSet(unow, Math.min(unow + 1, syncTaskInfo.totalNumberOfFiles))) {
					// The compare-and-set failed because the value changed after it was read, so
					// the whole read-and-set runs again.
					incrementUploadedFiles(type);
				} else {
					triggerViewUpdate(type);
				}
				JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
			}
		}
	}


	/**
	 * Like incrementUploadedFiles but floored at zero: 1 becomes 0, and 0 stays 0.
	 */
	public static void decrementUploadedFiles(SyncType type) {
		if (JottaBackupPreferenceManager.isAutoStore(type)) {
			SyncTaskInfo syncTaskInfo = getTaskOfTtype(type);

			if (syncTaskInfo != null) {
				JottaLog.ee("decrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);
				int unow = syncTaskInfo.filesUploaded.get();
				AtomicInteger filesUploaded = syncTaskInfo.filesUploaded;
				// Retry when another thread changed the counter in between
				if (!filesUploaded.compareAndSet(unow, Math.max(unow - 1, 0))) {
					decrementUploadedFiles(type);
				} else {
					triggerViewUpdate(type);
				}
				JottaLog.ee("updateView  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
			}
		}
	}


	/**
	 * Returns the position of the type in the current sorted list, or -1 if it is not loaded yet.
	 */
	public static int getIndexOfTtype(SyncType syncType) {
		int c = 0;
		for(SyncTaskInfo loadedCountTask : __loadedCountTasks) {
			if(loadedCountTask.type.equals(syncType)) {
				return c;
			}
			c++;
		}
		return -1;
	}
	
	
	/**
	 * Returns null when the type has not been counted yet, so callers must check for it.
	 */
	public static SyncTaskInfo getTaskOfTtype(SyncType syncType) {
		for(SyncTaskInfo loadedCountTask : __loadedCountTasks) {
			if(loadedCountTask.type.equals(syncType)) {
				return loadedCountTask;
			}
		}
		return null;
	}

	
	/**
	 * The value is capped at the current total: with 5 files on the phone, a reported 8 is stored
	 * as 5.
	 */
	public static void setTotalUploadedFileTypeCounter(SyncType syncType, int totalUploaded) {
		JottaLog.eee("syncType>>>>>>>><"+syncType+"    totalUploaded>>>>><"+totalUploaded);
		SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);

		if (syncTaskInfo != null) {
			syncTaskInfo.filesUploaded.set(Math.min(totalUploaded, syncTaskInfo.totalNumberOfFiles));
		}
	}
	
	
	/**
	 * Sets the total only; filesUploaded is not clamped to the new total here.
	 */
	public static void setTotalOnPhoneFileTypeCounter(SyncType syncType, int totalOnPhone) {
		JottaLog.eee("syncType>>>>>>>><"+syncType+"    totalUploaded>>>>><"+totalOnPhone);
		SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);

		if (syncTaskInfo != null) {
			syncTaskInfo.totalNumberOfFiles = totalOnPhone;
		}
	}


	/**
	 * Sends the type name so listeners can redraw just that type's row.
	 */
	public static void triggerViewUpdate(SyncType syncType) {
		// Trigger view update
		Intent bi = new Intent("ACTION_SYNCRONIZE_FILE_EVENT");
		bi.putExtra("ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY", syncType.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(bi);
	}
	
}
