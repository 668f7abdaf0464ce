/*
 * Runs background uploads as a started service. On start it checks that uploading is allowed, then
 * a worker thread refreshes the access token, starts a two-second watcher, takes the wake lock and
 * fills a bounded queue of at most five upload slots from UploadQueueProducerService. Each slot
 * gets a BetterCheckForFileAndUploadTask whose success or failure callback frees the slot and
 * calls popNextJob again, so the queue refills itself. The shared timestamp _lastUploadSignal is
 * refreshed by task callbacks and by a "DATA_UPLOADED_SIGNAL" broadcast. The watcher ends the sync
 * once the queues are empty and that timestamp is over three seconds old, and stops the service
 * when uploading becomes disallowed.
 */
package com.elnebex.android.client.sync;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.communicate.httptask.BetterCheckForFileAndUploadTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpBaseTask;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.AwakeService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncronizeService2 extends AwakeService {
    /**
     * Capacity of both static queues. popNextJob fills upload slots up to this count, and the
     * watcher only pulls more jobs while fewer than this many are in flight.
     */
    private static final int MAX_UPLOAD_THREADS = 5;
    /**
     * Quiet period in milliseconds. Once the queues are empty and no progress signal has come for
     * longer than this, the watcher declares the sync finished.
     */
    private static final long WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION = 3000L;
    /**
     * Wrappers for uploads in flight. Being bounded, add throws once five are held, which
     * addAbstractItemToThreadUploadQueue catches. An entry leaves on task success, on task failure
     * or when its task fails to start.
     */
    public static final BlockingQueue<ItemUploadWrapper> threadUploadQueue = new LinkedBlockingQueue<ItemUploadWrapper>(MAX_UPLOAD_THREADS);
    /**
     * Within this class it is only checked for size and emptiness; while it holds anything the
     * watcher will not finish the sync.
     */
    public static final BlockingQueue<ItemUploadWrapper> threadDeleteQueue = new LinkedBlockingQueue<ItemUploadWrapper>(MAX_UPLOAD_THREADS);
    /**
     * Sync type of the item most recently handed to doUpload; when it is UPLOADS,
     * abortServiceIfNeeded treats the run as a manual upload.
     */
    private static SyncType lastSyncedItemType;
    /**
     * elapsedRealtime of the last sign of progress. A value of 0 means nothing is being timed, and
     * the watcher then neither finishes nor pulls jobs. It is volatile because task callbacks, the
     * receiver and the watcher all write it.
     */
    private static volatile long _lastUploadSignal = 0;
    /**
     * Set in onFileIsUploaded to the type of the file just uploaded.
     */
    public static volatile SyncType _lastSyncTypePerformed = null;
    public static volatile long _lastSingleFileUpload = -1;
    /**
     * Two-thread scheduler for the watcher. onDestroy shuts it down, and
     * startTimeoutWatchingThread replaces it if it was shut down.
     */
    private ScheduledExecutorService _timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);

    /**
     * Returns the first in-flight item of type UPLOADS, or null. The queue's iterator is weakly
     * consistent, so tasks removing entries during the loop do not make it throw.
     */
    public static AbstractFileItemInfo getUploadingManualFileUpload() {
        for (ItemUploadWrapper itemUploadWrapper : threadUploadQueue) {
            if (SyncType.UPLOADS.equals(itemUploadWrapper.item.syncType)) {
                return itemUploadWrapper.item;
            }
        }
        return null;
    }


    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Detects a running instance by comparing this class name with each entry from
     * ActivityManager.getRunningServices, logging the outcome.
     */
    public static boolean isServiceRunning() {
        JottaLog.w("isServiceRunning!!!!");
        final ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SyncronizeService2.class.getName().equals(service.service.getClassName())) {
                JottaLog.w("YES WE ARE Running!!!!");
                return true;
            }
        }
        JottaLog.w("NO WE ARE NOT Running!!!!");
        return false;
    }

    /**
     * Starts the service only if RestoreService and this service are both idle, uploading is
     * allowed for the pending manual item (if any), and the producer has jobs. The device name
     * goes along as an intent extra. The first lines only log the inputs to this decision.
     */
    public static void startServiceIfNotRunning() {
        JottaLog.i("RestoreService.isServiceRunning()>" + RestoreService.isServiceRunning());
        JottaLog.i("SyncronizeService2.isServiceRunning()>" + SyncronizeService2.isServiceRunning());
        JottaLog.i("NetworkStateReceiver.isUploadAllowed()>" + NetworkStateReceiver.isUploadAllowed(null));
        JottaLog.i("SettingManager.getInstance().getDeviceName()>" + SettingManager.getInstance().getDeviceName());
        JottaLog.i("UploadQueueProducerService.hasJobs()>" + UploadQueueProducerService.hasJobs());
        JottaLog.i("UploadQueueProducerService.elementsToUpload()>" + UploadQueueProducerService.elementsToUpload());

        if (!RestoreService.isServiceRunning() && !SyncronizeService2.isServiceRunning()
                && NetworkStateReceiver.isUploadAllowed(UploadQueueProducerService.getManualUploadItem())) {
            if (UploadQueueProducerService.hasJobs()) {
                JottaLog.w("Start me!!!");
                final Intent intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeService2.class);
                intent.putExtra("com.jotta.client.DEVICE_NAME", SettingManager.getInstance().getDeviceName());
                MyApplicationAbstract.getAppContext().startService(intent);
            } else {
                JottaLog.w("We have no uploads in the queue so we don't need to start the upload service.");
            }
        } else {
            // This branch is reached both when a service is running and when uploading is not
            // allowed.
            JottaLog.w("we are already running!");
        }
    }

    /**
     * Pairs a queued item with its task and a started flag. Equality and hash follow the item
     * alone, so remove() and the duplicate check in isInUploadingThreadList match wrappers by
     * item.
     */
    static class ItemUploadWrapper {
        /**
         * A wrapper is IDLE until its task's onPreExecute runs; popNextJob hands only IDLE
         * wrappers to doUpload.
         */
        enum STATE {IDLE, STARTED}

        BetterHttpBaseTask runningTask;

        public STATE state = STATE.IDLE;
        public AbstractFileItemInfo item;

        ItemUploadWrapper(final AbstractFileItemInfo item) {
            this.item = item;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o instanceof ItemUploadWrapper == false) return false;

            final ItemUploadWrapper that = (ItemUploadWrapper) o;

            return item != null ? item.equals(that.item) : that.item == null;

        }

        @Override
        public int hashCode() {
            return item != null ? item.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ItemUploadWrapper{ getDbLookupValue item=" + item.getDbLookupValue() + '}';
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        JottaLog.e("Warning low mem!");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        JottaLog.e("Warning onTrimMemory!");
    }

    /**
     * Releases the wake lock, clears the timestamp, stops the watcher and unregisters the receiver
     * registered in onCreate, then closes UpdateDbTask's shared database.
     */
    @Override
    public void onDestroy() {
        this.setWakeLock(false);
        JottaLog.e("onDestroy");

        _lastUploadSignal = 0;
        _timeoutCheckScheduledExecService.shutdownNow();

        MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
        UpdateDbTask.closeStaticDB();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy; the permission limits which senders this
        // receiver hears.
        MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver, new IntentFilter("DATA_UPLOADED_SIGNAL"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
    }

    /**
     * If any sync is enabled and SyncCounterHolder reports everything in sync, it shuts down the
     * upload pool and schedules a later sync check. Otherwise it cancels the notification and
     * schedules a limited retry. Both paths broadcast SYNCRONIZE_SYNC_DONE before the service
     * stops itself.
     */
    private void finishSyncIsDone() {
        this.setWakeLock(false);
        _lastUploadSignal = 0;
        JottaLog.e("Last sync update was over timeout period, notify we are done!");
        if (JottaBackupPreferenceManager.hasAnySyncEnabled() && SyncCounterHolder.isAllInSync()) {
            BetterCheckForFileAndUploadTask.shutdownThreadPool();
            MyApplicationAbstract.checkSyncAndNotifyInFuture(2);
        } else {
            SyncNotificationManager.cancelNotification();
            MyApplicationAbstract.scheduleLimitedSyncRetryInFuture();
        }

        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNCRONIZE_SYNC_DONE"));

        stopSelf();
    }

    /**
     * Example: a signal at 10 000 ms and a check at 13 500 ms give 3 500 > 3 000, so true.
     * elapsedRealtime is monotonic, so changes to the wall clock do not affect it.
     */
    private boolean lastUploadSignalIsOverTimeoutPeriod() {
        return SystemClock.elapsedRealtime() - _lastUploadSignal > WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION;
    }

    /**
     * Stamping the signal first makes the watcher wait a full quiet period before it finishes or
     * refills. Each call schedules another periodic check every 2 s, starting at once; checkId
     * tells their log lines apart.
     */
    private void startTimeoutWatchingThread() {
        _lastUploadSignal = SystemClock.elapsedRealtime();
        JottaLog.e("startTimeoutWatchingThread()");
        if (_timeoutCheckScheduledExecService.isShutdown()) {
            _timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);
        }
        final String checkId = UUID.randomUUID().toString();
        _timeoutCheckScheduledExecService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                JottaLog.d("checkId>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + checkId);
                JottaLog.d("im alive elementsToUpload:" + UploadQueueProducerService.elementsToUpload());
                JottaLog.d("im alive threadUploadQueue:" + threadUploadQueue.size());
                JottaLog.d("im alive threadDeleteQueue:" + threadDeleteQueue.size());
                JottaLog.d("im alive _lastUploadSignal:" + _lastUploadSignal);

                // Every tick first re-applies the network rule, counting any manual upload in
                // flight; an abort stops the service and skips the rest.
                if (!abortServiceIfNeeded(getUploadingManualFileUpload())) {

                    if (!UploadQueueProducerService.hasJobs() && threadUploadQueue.isEmpty() && threadDeleteQueue.isEmpty()) {
                        // A zero timestamp means an abort or finish already happened, so nothing
                        // is finished twice from here.
                        if (_lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()) {
                            finishSyncIsDone();
                        }
                    } else {
                        // Work remains and slots are free, but nothing has progressed for 3 s, so
                        // refill rather than wait for a callback that may not come.
                        if (threadUploadQueue.size() < MAX_UPLOAD_THREADS && _lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()) {
                            popNextJob();
                        }

                    }
                }
            }
        }, 0L, 2L, TimeUnit.SECONDS);
    }

    /**
     * The run counts as manual if the last started item, the given item or any in-flight item has
     * type UPLOADS, and NetworkStateReceiver decides with that flag. When uploading is refused, it
     * clears the timestamp, shows the aborted notification, broadcasts SYNC_KILLED_SIGNAL and
     * stops the service. It returns true so that callers skip their own work.
     */
    private boolean abortServiceIfNeeded(final AbstractFileItemInfo item) {
        boolean hasManualUpload = false;

        if (lastSyncedItemType != null && SyncType.UPLOADS.equals(lastSyncedItemType)) {
            hasManualUpload = true;
        }

        if (item != null && SyncType.UPLOADS.equals(item.syncType)) {
            hasManualUpload = true;
        }

        if (getUploadingManualFileUpload() != null) {
            hasManualUpload = true;
        }

        JottaLog.eee("-------------->" + hasManualUpload);

        if (!NetworkStateReceiver.isUploadAllowed(hasManualUpload)) {
            _lastUploadSignal = 0;
            JottaLog.e("No upload allowed! Kill me asap> item!" + item);
            SyncNotificationManager.notifySynchingAborted(false);
            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNC_KILLED_SIGNAL"));
            stopSelf();
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        JottaLog.w("onStartCommand!");
        super.onStartCommand(intent, flags, startId);

        if (abortServiceIfNeeded(UploadQueueProducerService.getManualUploadItem())) {
            return START_NOT_STICKY;
        } else {
            final Thread uploadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Refresh the access token before starting uploads
                        TokenManager.getInstance().refreshAccessToken();

                        // On IOException from the refresh, none of these steps run: no watcher, no
                        // wake lock, no start broadcast; the service stops.
                        startTimeoutWatchingThread();
                        setWakeLock(true);
                        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNCRONIZE_SYNC_START"));

                        popNextJob();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "onStartCommand: Failed to refresh access token!");
                        // Nothing runs without a token, so the service stops and a later start
                        // tries again.
                        stopSelf();
                    }
                }
            };

            uploadThread.setName("JottaUploadServiceThread");

            uploadThread.start();
            return START_STICKY;

        }
    }

    /**
     * Linear scan over at most five wrappers, matching by item equality.
     */
    private boolean isInUploadingThreadList(final AbstractFileItemInfo fileItemInfo) {
        for (final ItemUploadWrapper itemUploadWrapper : threadUploadQueue) {
            if (itemUploadWrapper.item.equals(fileItemInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops (removes) the next item from the producer. If auto-store is off for its type, uploads
     * of that type are removed and stopped. If the item is already in flight it is skipped.
     * Returns true only when a new wrapper was added; an add that throws, for example on a full
     * queue, is logged and yields false.
     */
    private boolean addAbstractItemToThreadUploadQueue() {
        final AbstractFileItemInfo syncItem = UploadQueueProducerService.popNextUpload();
        if (syncItem != null) {

            if (!JottaBackupPreferenceManager.isAutoStore(syncItem.syncType)) {
                //remove any current and stop it in progress because this one is disabled now.
                UploadQueueProducerService.removeAndStopCurrentUploads(syncItem.syncType);

            } else if (!isInUploadingThreadList(syncItem)) {
                try {
                    threadUploadQueue.add(new ItemUploadWrapper(syncItem));
                    return true;
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
        }

        return false;
    }

    /**
     * Synchronized on the service, so task callbacks and watcher ticks cannot fill slots at the
     * same time. A manual item at the head starts only when no upload is in flight. Otherwise the
     * loop pops items until five are in flight or the producer runs dry; for example, with 2 in
     * flight and 7 queued, three new items bring it to 5. The loop ends because every pass pops
     * one item.
     */
    public synchronized void popNextJob() {

        if (!abortServiceIfNeeded(UploadQueueProducerService.getManualUploadItem())) {
            boolean hasAddedUploads = false;

            if (UploadQueueProducerService.hasElementsToUpload() && UploadQueueProducerService.peekAtNextUpload() != null) {
                final AbstractFileItemInfo nextUpload = UploadQueueProducerService.peekAtNextUpload();
                if (nextUpload != null && SyncType.UPLOADS == nextUpload.syncType) {
                    //manual uploads are handled one by one.
                    if (threadUploadQueue.size() > 0) {
                        return; //an upload is already running, do nothing more.
                    }
                    hasAddedUploads = addAbstractItemToThreadUploadQueue();
                } else {
                    while (threadUploadQueue.size() < MAX_UPLOAD_THREADS && UploadQueueProducerService.hasElementsToUpload()) {
                        hasAddedUploads |= addAbstractItemToThreadUploadQueue();
                    }
                }
            }

            if (hasAddedUploads && threadUploadQueue.size() > 0) {
                JottaLog.w("||#|| threadUploadQueue s:->" + threadUploadQueue.size());

                // Only IDLE wrappers are started, so tasks already running are not launched a
                // second time.
                for (final ItemUploadWrapper itemWrapper : threadUploadQueue) {
                    JottaLog.w("||#|| upload this-------------- abstractFileItemInfo s:->" + itemWrapper);
                    if (itemWrapper != null && itemWrapper.state.equals(ItemUploadWrapper.STATE.IDLE)) {
                        doUpload(itemWrapper);
                    }
                }
            }
        }
    }


    /**
     * Records the item's type for abortServiceIfNeeded and updates the notification. It then
     * builds a task whose callbacks refresh the timestamp, free the slot and refill the queue.
     */
    private void doUpload(final ItemUploadWrapper uploadItemWrapper) {
        if (!abortServiceIfNeeded(uploadItemWrapper.item)) {
            final AbstractFileItemInfo nextUploadItem = uploadItemWrapper.item;
            JottaLog.eee("nextUploadItem>>>>>>>>>>" + nextUploadItem.localPath);

            lastSyncedItemType = nextUploadItem.syncType;
            SyncNotificationManager.setSyncNotification(nextUploadItem.syncType, nextUploadItem);

            final BetterCheckForFileAndUploadTask uploadTask = new BetterCheckForFileAndUploadTask(nextUploadItem) {
                @Override
                protected void onPreExecute() {
                    _lastUploadSignal = SystemClock.elapsedRealtime();
                    // Marks the wrapper STARTED so later popNextJob passes skip it.
                    uploadItemWrapper.state = ItemUploadWrapper.STATE.STARTED;
                }

                @Override
                protected void onFileIsUploaded() {
                    _lastUploadSignal = SystemClock.elapsedRealtime();
                    _lastSyncTypePerformed = nextUploadItem.syncType;
                    SyncCounterHolder.incrementUploadedFiles(nextUploadItem.syncType);

                    // Removal matches by item, freeing the slot before the refill.
                    threadUploadQueue.remove(uploadItemWrapper);

                    SyncronizeService2.this.popNextJob();
                }

                @Override
                protected void onResultFail(final Exception exception) {
                    // A failure still counts as progress for the quiet timer; the slot is freed
                    // without counting the file as uploaded.
                    JottaLog.ex(exception);
                    _lastUploadSignal = SystemClock.elapsedRealtime();
                    threadUploadQueue.remove(uploadItemWrapper);
                    SyncronizeService2.this.popNextJob();
                }
            };


            JottaLog.w("||%|| pre ex thread queue size!>" + BetterCheckForFileAndUploadTask.uploadThreadWorkQueue.size());
            try {
                // Keeps the task on the wrapper so code holding the wrapper can reach the running
                // upload.
                uploadItemWrapper.runningTask = uploadTask;
                uploadTask.execute();
            } catch (Exception e) {
                // On failure to start, free the slot and move on to the next job.
                JottaLog.ex(e);
                threadUploadQueue.remove(uploadItemWrapper);
                popNextJob();
            }
        }
    }

    /**
     * Each progress broadcast pushes the quiet period back, so one long upload is not taken for a
     * finished sync.
     */
    private final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("DATA_UPLOADED_SIGNAL")) {
                JottaLog.d("Data uploaded signal received!");
                _lastUploadSignal = SystemClock.elapsedRealtime();
            }
        }
    };

}
