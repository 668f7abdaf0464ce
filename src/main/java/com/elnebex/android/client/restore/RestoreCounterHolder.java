/*
 * Loads per-option file counts from the server for the restore screen and keeps the results in a
 * shared synchronized list. initSyncCounter starts one asynchronous count per restore option for
 * the current restore device. Each completion adds or updates that option's entry. The completion
 * that fills the list sorts it, records the device and broadcasts that everything is loaded;
 * earlier completions broadcast only their own type. The remaining static helpers look entries up
 * by type, report which options are included and detect a changed restore device, all reading the
 * same list.
 */
package com.elnebex.android.client.restore;

import android.content.Intent;
import android.os.AsyncTask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.jfs.tasks.GetServerFolderCountTask;
import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncStatus;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class RestoreCounterHolder {
    /**
     * Set while a counting round runs and cleared only when a completion finds every option
     * loaded, so if a round never fills the list, later initSyncCounter calls do nothing.
     */
    private static AtomicBoolean initLock = new AtomicBoolean(false);
    final static List<SyncTaskInfo> sLoadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>());
    /**
     * Device name stored when a round completes, compared with the current restore device by
     * deviceNameHasChangedNeedsRefresh.
     */
    private static String __lastLoadedDeviceName = "";

    static void initSyncCounter() {
        if (initLock.get() == false) {
            initLock.set(true);
            List<SyncTaskInfo> tasksToCount = new ArrayList<SyncTaskInfo>();

            // The options are fetched again by allTasksLoaded, so both fetches must return the
            // same number of options for a round to be seen as complete.
            tasksToCount.addAll(BackupUtil.getSyncOptions(SyncAction.RESTORE));

            // Read once so every count in this round targets the same device, and the completion
            // records this name.
            String deviceName = Configuration.getCurrentRestoreDeviceName();
            for (SyncTaskInfo taskToCount : tasksToCount) {
                executeServerFolderCount(deviceName, taskToCount);
            }
        }
    }

    private static void executeServerFolderCount(final String deviceName, SyncTaskInfo task) {
        // onPostExecute runs on the main thread, so completions of this round are handled one
        // after another.
        GetServerFolderCountTask getServerFolderCountTask = new GetServerFolderCountTask(deviceName, task) {

            @Override
            protected void onPostExecute(MountPointCountResult result) {
                if (result != null) {
                    // A task object not yet listed (by equals) is appended with its progress
                    // reset; otherwise the listed entry with the same type is updated in place,
                    // keeping one entry per task.
                    if(!sLoadedCountTasks.contains(task)) {
                        task.filesUploaded.set(0);
                        task.totalNumberOfFiles = (int) result.fileCount;
                        task.syncStatus = SyncStatus.IDLE;
                        task.setLastUpdatedServerCheckNow();
                        sLoadedCountTasks.add(task);
                    } else {
                        SyncTaskInfo syncInfo = getTaskOfType(task.type);
                        if(syncInfo != null) {
                            syncInfo.filesUploaded.set(0);
                            syncInfo.totalNumberOfFiles = (int) result.fileCount;
                            syncInfo.syncStatus = SyncStatus.IDLE;
                            syncInfo.setLastUpdatedServerCheckNow();
                        }
                    }
                } else {
                    // A failed count is recorded as zero files so the option still shows.
                    if(!sLoadedCountTasks.contains(task)) {
                        task.filesUploaded.set(0);
                        task.totalNumberOfFiles = 0;
                        task.syncStatus = SyncStatus.IDLE;
                        task.setLastUpdatedServerCheckNow();
                        sLoadedCountTasks.add(task);
                    } else {
                        SyncTaskInfo syncInfo = getTaskOfType(task.type);
                        if(syncInfo != null) {
                            syncInfo.filesUploaded.set(0);
                            syncInfo.totalNumberOfFiles = 0;
                            syncInfo.syncStatus = SyncStatus.IDLE;
                            syncInfo.setLastUpdatedServerCheckNow();
                        }
                    }
                }
                // Whether the count came or failed, the last one to arrive completes the round. The
                // list is then sorted by descending type order, e.g. orders 1, 3, 2 become 3, 2, 1.
                if(allTasksLoaded()) {
                    Collections.sort(sLoadedCountTasks, new Comparator<SyncTaskInfo>() {

                        @Override
                        public int compare(SyncTaskInfo task0, SyncTaskInfo task1) {
                            return task0.type.order > task1.type.order ? -1 : (task0.type.order == task1.type.order ? 0 : 1);
                        }
                    });

                    // after last sync task complete, invoke broadcast
                    __lastLoadedDeviceName = deviceName;
                    // Releasing the lock lets the next initSyncCounter start a new round; unless
                    // reset was called, the list stays full, so that round's completions take the
                    // update branch.
                    initLock.set(false);

                    final Intent bi = new Intent("ACTION_RESTORE_TASKS_LOADED");
                    // The extra carries the all-loaded key rather than a type, telling receivers
                    // the whole list is ready.
                    bi.putExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY", "ACTION_ALL_RESTORE_TASKS_LOADED_KEY");
                    MyApplicationAbstract.getAppContext().sendBroadcast(bi);
                } else {
                    final Intent bi = new Intent("ACTION_RESTORE_TASKS_LOADED");
                    // The type's string form tells receivers which single option just got its
                    // count.
                    bi.putExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY", task.type.toString());
                    MyApplicationAbstract.getAppContext().sendBroadcast(bi);
                }
            }
        };
        // The thread pool executor runs the counts for all options in parallel instead of queuing
        // them one after another.
        getServerFolderCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void reset() {
        // Empties the list so the next round appends entries again; initLock is not touched.
        sLoadedCountTasks.clear();
    }

    static boolean allTasksLoaded() {
        // Compares the list size with the number of restore options, e.g. 2 results out of 3
        // options gives false.
        return sLoadedCountTasks.size() == BackupUtil.getSyncOptions(SyncAction.RESTORE).size();
    }

    /**
     * Position in the list, which is in descending type order once a round completes, or -1 when
     * no entry has this type.
     */
    static int getIndexOfType(SyncType syncType) {
        int index = 0;
        for(SyncTaskInfo info: RestoreCounterHolder.sLoadedCountTasks) {
            if(info.type.equals(syncType))
                return index;
            index++;
        }
        return -1;
    }

    static SyncTaskInfo getTaskOfType(SyncType type) {
        for(SyncTaskInfo info: RestoreCounterHolder.sLoadedCountTasks) {
            if(info.type.equals(type)) {
                return info;
            }
        }
        return null;
    }

    /**
     * True when the current restore device differs from the one stored at the last completed
     * round, meaning the counts must be loaded again.
     */
    static boolean deviceNameHasChangedNeedsRefresh() {
        return !Configuration.getCurrentRestoreDeviceName().equals(__lastLoadedDeviceName); // need refresh data
    }

    static boolean hasTasksIncluded() {
        for(SyncTaskInfo infoToRestore: sLoadedCountTasks) {
            if(infoToRestore.include == true)
                return true;
        }
        return false;
    }

    /**
     * Appends each included type's name followed by a comma and keeps the trailing comma, e.g.
     * included types X and Y give "X,Y,".
     */
    static String getIncludedTasksAsCommaSepList() {
        StringBuilder result = new StringBuilder();
        for(SyncTaskInfo infoToRestore: sLoadedCountTasks) {
            if(infoToRestore.include)
                result.append(infoToRestore.type.name()).append(",");
        }
        return result.toString();
    }
}
