/*
 * Restores one device's backed-up data as a started service, one data type after another.
 * onStartCommand turns the requested type names into a list and refreshes the access token;
 * startNextSyncType then takes the next type and a changelog task streams that type's rows, each
 * row starting a download task that saves media, inserts an SMS/MMS row or writes a contact. Every
 * download result goes through sendUpdateViewMessage, which counts it and, once all rows of the
 * type are handled, schedules the next type; when the list runs out restoreDone tears everything
 * down. A cancel broadcast stops the run early, and a watchdog polling every 2 s asks for a kill
 * when no progress has been seen for 30 s. The iterator, device name, current changelog task and
 * last-progress time are shared by the main thread, task callbacks and scheduler threads.
 */
package com.elnebex.android.client.restore;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.gson.Gson;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.backup.contacts.ContactsUtil;
import com.elnebex.android.client.backup.smsmms.SmsMmsUtility;
import com.elnebex.android.client.backup.smsmms.data.MmsMessage;
import com.elnebex.android.client.backup.smsmms.data.TextMessage;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.AbortNetworkTask;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterSaxParsingChangelogTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.exception.TextMessageProcessingFail;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncStatus;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.AwakeService;
import com.elnebex.android.client.utility.Base64;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreService extends AwakeService {
    /**
     * Changelog task of the type now being restored; replaced by every executeRestoreTask call,
     * and aborted by cancel or done if still running.
     */
    private BetterSaxParsingChangelogTask _getFullChangelogTask = null;
    /**
     * Stays null until a start command with a device name arrives; startNextSyncType treats null
     * like an exhausted list and goes to restoreDone.
     */
    private                  Iterator<SyncTaskInfo>                              _currentActiveRestoreTaskListIterator;
    /**
     * Device name from the start intent; passed to each changelog task and used to build the MMS
     * attachment folder.
     */
    private String                    _currentRestoringDeviceName;
    /**
     * Lets the cancel teardown run at most once per run; a fresh false value is set on each
     * accepted start command.
     */
    private static AtomicBoolean __currentRestoreCanceledLock;
    private                 ScheduledExecutorService timeoutCheckScheduledExecService;
    /**
     * Milliseconds without progress before the watchdog asks for the service to be killed.
     */
    private static final    long                     MAX_PROGRESS_WAIT_TIMEOUT  = 30000;
    static final            String                   RESTORE_DONE_BROADCAST_KEY = "RESTORE_SYNC_DONE";
    /**
     * Runs each next-type step 1 s after the previous type ends, off the callback thread that
     * noticed the end.
     */
    private ScheduledExecutorService startNextSyncTypeDelayedSched = null;
    /**
     * Time in ms of the last progress; written by download callbacks and read by the watchdog on
     * its own thread.
     */
    private long _lastProgessUpdate = 0;

    /**
     * Scans the running services for this class's name and returns true on the first match; needs
     * no instance, so callers can check before starting a restore.
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.elnebex.android.client.restore.RestoreService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        JottaLog.e("onDestroy");
        // The scheduler exists only after an accepted start command, hence the null check; after
        // shutdown it takes no new next-type steps.
        if (startNextSyncTypeDelayedSched != null) {
            startNextSyncTypeDelayedSched.shutdown();
        }
        // Pairs with the registration in onCreate on the same application context, so each created
        // instance unregisters exactly what it registered.
        MyApplicationAbstract.getAppContext().unregisterReceiver(onCancelRestoreListener);
        stopForegroundCompat(R.string.synching_started_title);
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        JottaLog.e("onCreate");
        super.onCreate();
        // Registered with the app's broadcast permission, so only senders holding that permission
        // reach the cancel receiver.
        MyApplicationAbstract.getAppContext()
                .registerReceiver(onCancelRestoreListener, new IntentFilter("ACTION_CANCEL_RESTORE"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
        initForegroundCompat();
    }

    /**
     * Refreshes the token on a background thread, then starts the first type on the main thread.
     */
    private class UpdateTokenAndStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Refresh the access token, retrying once after a short pause
            try {
                // On an IOException it waits 2 s and tries once more; a second failure is only
                // printed, so the restore starts either way.
                TokenManager.getInstance().refreshAccessToken();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(2000);
                    TokenManager.getInstance().refreshAccessToken();
                } catch (InterruptedException | IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reached whether or not the refresh worked; failures then show up as failed downloads
            // or a failed changelog.
            startNextSyncType();
        }
    }

    @Override
    public int onStartCommand(final Intent _intent, int flags, int startId) {
        super.onStartCommand(_intent, flags, startId);


        // All three checks are needed: a sticky restart can deliver a null intent, and a missing
        // name sends the service into the stop branch.
        if (_intent != null && _intent.getExtras() != null
                && _intent.getExtras().getString("com.jotta.client.DEVICE_NAME") != null) {
            _currentRestoringDeviceName = _intent.getExtras()
                    .getString("com.jotta.client.DEVICE_NAME");

            // Comma-separated SyncType constant names, for example "SMS,CONTACTS", which yields
            // two entries in that order.
            String restoreTypeList = _intent.getExtras().getString("SYNCTYPES_TO_RESTORE_LIST");
            JottaLog.e("restoreTypeList:" + restoreTypeList);
            CopyOnWriteArrayList<SyncTaskInfo> restoreSyncTypes = new CopyOnWriteArrayList<>();
            String[] syncTypeNames = restoreTypeList.split(",");
            for (String syncTypeName : syncTypeNames) {
                try {
                    // Unknown names make valueOf throw; they are logged and skipped, so "SMS,FOO"
                    // restores only SMS.
                    SyncType syncType = SyncType.valueOf(syncTypeName);
                    SyncTaskInfo syncTaskInfo = new SyncTaskInfo(syncType.getLocalizedName(), syncType, SyncAction.RESTORE);
                    syncTaskInfo.include = true;
                    restoreSyncTypes.add(syncTaskInfo);
                } catch (IllegalArgumentException e) {
                    JottaLog.ex(e);
                }
            }
            // Types are restored one at a time in list order, and startNextSyncType advances this
            // iterator by one each time.
            _currentActiveRestoreTaskListIterator = restoreSyncTypes.iterator();

            // Setting the last-progress time 10 s ahead gives the first type a grace period: with
            // start time T, the watchdog fires at T + 40 s at the earliest.
            _lastProgessUpdate = Calendar.getInstance().getTimeInMillis() + 10000; // 10 seconds
            timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);
            // Runs right away and then every 2 s; after one kill request it shuts its own executor
            // down, so at most one request is sent per run.
            timeoutCheckScheduledExecService.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    JottaLog.w("scheduled progress check!!!");
                    if ((Calendar.getInstance().getTimeInMillis() - _lastProgessUpdate) >= MAX_PROGRESS_WAIT_TIMEOUT) {
                    /* No progress for too long: request the service to be killed */
                        JottaLog.w("TIMEOUT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT v");
                        MyApplicationAbstract.getAppContext()
                                .sendBroadcast(new Intent("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST"));
                        timeoutCheckScheduledExecService.shutdown();
                    }
                }
            }, 0, 2, TimeUnit.SECONDS);

            // Created before the first type starts, because every path that ends a type schedules
            // onto it.
            startNextSyncTypeDelayedSched = Executors.newScheduledThreadPool(2);
            Configuration.setSyncing(SyncAction.RESTORE);
            setWakeLock(true);

            // The first type starts only after the token refresh finishes.
            new UpdateTokenAndStartTask().execute();
            __currentRestoreCanceledLock = new AtomicBoolean();

        } else { /* No device name provided: stop the service. */
            JottaLog.e("NO DEVICE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // No device name: nothing is scheduled or registered beyond onCreate, and the service
            // stops at once.
            stopSelf();
        }
        // Sticky restarts come with a null intent, which takes the stop branch above.
        return START_STICKY;
    }

    /**
     * Called from download progress callbacks; each call pushes the watchdog deadline 30 s further
     * out.
     */
    private void updateProgress() {
        _lastProgessUpdate = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Advances exactly one type per call; callers are the token task, the scheduler thread and its
     * own recursion for excluded entries. Once a restore is cancelled it does nothing at all,
     * leaving teardown to cancelOngoingRestore.
     */
    private void startNextSyncType() {
        if (!Configuration.isCanceledRestore()) {
            if (_currentActiveRestoreTaskListIterator != null && _currentActiveRestoreTaskListIterator.hasNext()) {
                final SyncTaskInfo task = _currentActiveRestoreTaskListIterator.next();
                if (task.include) {
                    // The count read here is the one known before this type's changelog runs;
                    // onStart overwrites it with the real row count.
                    if (task.totalNumberOfFiles == 0) {
                        task.syncStatus = SyncStatus.DONE;
                    } else {
                        task.syncStatus = SyncStatus.SYNCHING;
                    }
                    Configuration.setSyncing(SyncAction.RESTORE);
                    // Foreground notification is swapped to the type now starting.
                    startForegroundCompat(R.string.synching_started_title, SyncNotificationManager.getRestoreNotification(task.type));
                    executeRestoreTask(task);
                } else {
                    // Excluded entries are skipped by recursion; the entries built in
                    // onStartCommand all have include set.
                    startNextSyncType();
                }
            } else {
                // Reached when the iterator is null or exhausted; this is the only normal path to
                // restoreDone.
                restoreDone();
            }
        }
    }

    /**
     * A type ends in one of three ways: the changelog fails, it reports zero rows, or every row's
     * download has reported back through sendUpdateViewMessage.
     */
    private void executeRestoreTask(final SyncTaskInfo task) {
        // Shared by the fail and empty paths, so both mark the type done before advancing.
        final Runnable startNextType = new Runnable() {
            public void run() {
                task.syncStatus = SyncStatus.DONE;
                startNextSyncType();
            }
        };
        _getFullChangelogTask = new BetterSaxParsingChangelogTask(_currentRestoringDeviceName, task.type) {
            @Override
            public void onFail(Exception e) {
                JottaLog.e("FAIL >>>>>>>>>" + e.getMessage());
                JottaLog.ex(e);
                // No download reports back for a failed changelog, so the next type starts here.
                startNextSyncTypeDelayedSched.schedule(startNextType, 1, TimeUnit.SECONDS);
            }

            @Override
            public void onRow(FileItemInfo fileItemInfo) {
                // Checked per row, so a cancel stops the changelog at the next row instead of
                // starting more downloads.
                if (Configuration.isCanceledRestore()) {
                    _getFullChangelogTask.cancel(true);
                } else {
                    if (fileItemInfo != null && !Configuration.isCanceledRestore()) {
                        // The type picks the download task; image, video, audio and camera uploads
                        // share the media path.
                        if (task.type.equals(SyncType.SMS)) {
                            downloadSmsMessage(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.MMS)) {
                            downloadMMS(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.IMAGE)) {
                            doMediaDownloadWork(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.VIDEO)) {
                            doMediaDownloadWork(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.AUDIO)) {
                            doMediaDownloadWork(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.CONTACTS)) {
                            downloadContact(fileItemInfo, task).executeBlockUntilHasCapacity();
                        } else if (task.type.equals(SyncType.CAMERA_UPLOADS)) {
                            doMediaDownloadWork(fileItemInfo, task).executeBlockUntilHasCapacity();
                        }
                    }
                }

            }

            @Override
            public void onFinished(Boolean success) {
                // Only logs; moving on depends on the download results, not on the changelog
                // finishing.
                JottaLog.e("onFinished success>" + success);
            }

            @Override
            public void onStart(int totalRows, long totalSizeInBytes) {
                JottaLog.e("onStart totalSizeInBytes>" + totalSizeInBytes);
                JottaLog.e("onStart totalRows>" + totalRows);
                // Totals are stored before any row arrives, so sendUpdateViewMessage can compare
                // handled counts against them.
                task.totalNumberOfFiles = totalRows;
                task.totalSizeInBytes = totalSizeInBytes;
                if (totalRows == 0) {
                    // With no rows no download reports back, so the next type starts here.
                    startNextSyncTypeDelayedSched.schedule(startNextType, 1, TimeUnit.SECONDS);
                }
            }
        };
        // run changelog on background thread
        _getFullChangelogTask.execute();
    }

    /**
     * Media download: the saved file is handed to the app's media scan helper and its path
     * returned unchanged.
     */
    protected BetterDownloadFileTask doMediaDownloadWork(AbstractFileItemInfo fileInfoItem,
            final SyncTaskInfo syncTaskInfo) {
        return new BetterDownloadFileTask(fileInfoItem) {
            @Override
            protected String onProcessResultFile(String absolutePath) throws PostProcessResultException {
                JottaLog.e("doMediaDownloadWork onProcessResultFile>>>" + absolutePath);
                MyApplicationAbstract
                        .scanExternalMediaUri(MyApplicationAbstract.getAppContext(), absolutePath, null);
                return absolutePath;
            }

            @Override
            public void onResultReady(String result) {
                JottaLog.e("result:" + result);
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                // A network failure may also request a kill, but the row is still counted as
                // failed so the type can reach its total.
                checkRestoreNetworkExceptions(e);
                sendUpdateViewMessage(syncTaskInfo, false);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // Each progress callback resets the watchdog timer.
                updateProgress();
            }

        };
    }


    /**
     * The only place counts change. While cancelled nothing is counted, no broadcast goes out and
     * no next type is scheduled.
     */
    private void sendUpdateViewMessage(final SyncTaskInfo task, final boolean success) {
        if (Configuration.isCanceledRestore()) {
            JottaLog.e("Do nothing we have stopped!");
        } else {
            if (success) {
                task.incrementSuccessful();
            } else {
                task.incrementFailed();
            }


            JottaLog.e("\t\t task.getFilesUploaded():" + task.filesUploaded.get() + " -- getTotalNumberOfFiles():"
                    + task.totalNumberOfFiles);

            // One broadcast per handled file, carrying the type's enum name so listeners know
            // which type changed.
            Intent intent = new Intent("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT");
            intent.putExtra("RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY", task.type.name());
            MyApplicationAbstract.getAppContext().sendBroadcast(intent);

            // Successes and failures both count as handled. For example, 8 ok plus 2 failed out of
            // 10 rows meets the total. The next type starts 1 s later on a scheduler thread, and
            // from that thread startNextSyncType runs.
            if ((task.filesUploaded.get() + task.filesFailed.get()) >= task.totalNumberOfFiles) {
                // all files handled: move on to the next sync type shortly
                startNextSyncTypeDelayedSched.schedule(new Runnable() {
                    public void run() {
                        task.syncStatus = SyncStatus.DONE;
                        startNextSyncType();
                    }
                }, 1, TimeUnit.SECONDS);
            }

        }
    }


    /**
     * SMS download: the file is converted to a message and inserted; any conversion or insert
     * error is rethrown as PostProcessResultException.
     */
    private BetterDownloadFileTask downloadSmsMessage(AbstractFileItemInfo item, final SyncTaskInfo syncTaskInfo) {
        return new BetterDownloadFileTask(item) {
            @Override
            protected String onProcessResultFile(String absolutePath) throws PostProcessResultException {
                try {
                    writeSmsMessages(SmsMmsUtility.convertFileToSms(absolutePath));
                    return absolutePath;
                } catch (Exception e) {
                    JottaLog.e(e.getMessage(), e);
                    throw new PostProcessResultException(e);
                }
            }

            @Override
            public void onResultReady(String result) {
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                checkRestoreNetworkExceptions(e);
                sendUpdateViewMessage(syncTaskInfo, false);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                JottaLog.w("onProgressUpdate!");
                updateProgress();
            }

        };
    }


    /**
     * MMS download: the file is parsed by getMmsDataFromFile, which also saves any attachment, and
     * the message is inserted as an SMS row.
     */
    protected BetterDownloadFileTask downloadMMS(AbstractFileItemInfo item, final SyncTaskInfo syncTaskInfo) {
        return new BetterDownloadFileTask(item) {
            @Override
            protected String onProcessResultFile(String absolutePath) throws PostProcessResultException {
                JottaLog.w(" onProcessResultFile absolutePath :" + absolutePath);
                try {
                    writeSmsMessages(getMmsDataFromFile(absolutePath));
                    return absolutePath;
                } catch (Exception e) {
                    JottaLog.ex(e);
                    throw new PostProcessResultException(e);
                }
            }

            @Override
            public void onResultReady(String result) {
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception e) {
                // Unlike the SMS and media paths, this failure is not logged here, only checked
                // and counted.
                checkRestoreNetworkExceptions(e);
                sendUpdateViewMessage(syncTaskInfo, false);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                updateProgress();
            }

        };
    }


    /**
     * Static, so it needs no service instance; a null message is reported as
     * TextMessageProcessingFail rather than inserted.
     */
    public static void writeSmsMessages(TextMessage message) throws TextMessageProcessingFail {
        if (message == null) {
            throw new TextMessageProcessingFail("TextMessage is null");
        } else {
            Uri uri;
            // The flag picks the target: inbox messages go to the inbox URI, all others to the
            // sent URI.
            if (message.isInbox) {
                uri = BackupConstants.SMS_INBOX_CONTENT_URI;
            } else {
                uri = BackupConstants.SMS_SENT_CONTENT_URI;
            }

            ContentValues values = new ContentValues();
            // Restored messages are inserted as already read.
            values.put("read", 1);
            values.put("address", message.address);
            values.put("date", message.timestamp);

            // For MMS the body is subject, a space, then body, with null parts as empty, so
            // subject null and body "Hi" gives " Hi"; the timestamp is multiplied by 1000, and
            // this date replaces the one put above.
            if (message instanceof MmsMessage) {
                values.put("body", Utility.firstNonNull(((MmsMessage) message).subject, "") + " " + Utility
                        .firstNonNull(message.body, ""));
                values.put("date", Utility.firstNonNull(message.timestamp * 1000, Calendar
                        .getInstance().getTimeInMillis()));
            } else {
                // Plain SMS keeps its body and timestamp as stored.
                values.put("body", message.body);
                values.put("date", message.timestamp);
            }
            MyApplicationAbstract.getAppContext().getContentResolver().insert(uri, values);
        }
    }

    /**
     * The file holds a JSON message up to its last closing brace, optionally followed by a Base64
     * attachment. For 20 chars with the last brace at index 14, chars 0-14 are parsed as JSON and
     * the 5 chars after become the attachment.
     */
    public MmsMessage getMmsDataFromFile(String path) throws IOException {
        MmsMessage mmsMessage;
        Gson gson = new Gson();
        File file = new File(path);

        String fileContent = Utility.readTextFileIntoString(file);
        String messageString = fileContent.substring(0, fileContent.lastIndexOf("}") + 1);

        mmsMessage = gson.fromJson(messageString, MmsMessage.class);
        // If the last brace is the final char, the length equals its index plus one and there is
        // no attachment.
        if (fileContent.length() != fileContent.lastIndexOf("}") + 1) {
            String base64Content = fileContent.substring(fileContent.lastIndexOf("}") + 1);
            char[] fileChar = base64Content.toCharArray();
            restoreMmsFile(mmsMessage, fileChar);
        }
        // The downloaded file is deleted after parsing; the result of delete is not checked.
        file.delete();
        return mmsMessage;
    }


    /**
     * Saves an attachment only when the message has a file; the suffix follows the MIME type
     * prefix, and other types get none. Errors are only logged, so the message itself is still
     * inserted.
     */
    private void restoreMmsFile(MmsMessage message, char[] fileChar) {
        if (message.file != null) {
            try {
                String suffix = "";
                if (message.file.getType().startsWith("image")) {
                    suffix = ".jpg";
                } else if (message.file.getType().startsWith("audio")) {
                    suffix = ".3ga";
                } else if (message.file.getType().startsWith("video")) {
                    suffix = ".3gp";
                }
                // getLocalPath can throw StorageMediaErrorException, caught below; missing folders
                // are created.
                File dir = new File(Utility.getLocalPath(SyncType.MMS.getShortCapitalizedName(), _currentRestoringDeviceName, SyncType.MMS));
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The file name is the current time in milliseconds plus the suffix, in the MMS
                // folder for the restoring device. Downloads run side by side, so createNewFile
                // claims the name and, while another attachment holds it, the time counts up.
                long time = new Date().getTime();
                File file = new File(dir.getAbsolutePath() + "/" + time + suffix);
                while (!file.createNewFile()) {
                    file = new File(dir.getAbsolutePath() + "/" + ++time + suffix);
                }
                OutputStream out = new FileOutputStream(file);

                // The Base64 chars are decoded to the attachment bytes.
                byte[] fileBytes = Base64.decode(fileChar);

                out.write(fileBytes);
                out.close();
                out.flush();

            } catch (IOException e) {
                JottaLog.ex(e);
            } catch (StorageMediaErrorException e) {
                JottaLog.ex(e);
            }
        }
    }


    /**
     * Contact download: the file is converted to a contact and written; an IOException is rethrown
     * as PostProcessResultException.
     */
    private BetterDownloadFileTask downloadContact(AbstractFileItemInfo fileInfo, final SyncTaskInfo syncTaskInfo) {

        return new BetterDownloadFileTask(fileInfo) {
            @Override
            protected String onProcessResultFile(String absolutePath) throws PostProcessResultException {
                try {
                    ContactsReaderWriter.writeContact(ContactsUtil.convertFileToContact(absolutePath));
                    return absolutePath;
                } catch (IOException e) {
                    JottaLog.ex(e);
                    throw new PostProcessResultException(e);
                }
            }

            @Override
            public void onResultReady(String path) {
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception e) {
                checkRestoreNetworkExceptions(e);
                sendUpdateViewMessage(syncTaskInfo, false);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                updateProgress();
            }

        };
    }

    /**
     * getAndSet lets only the first cancel run the teardown. Unlike restoreDone it leaves the
     * syncing and cancel flags as set and sends no done broadcast.
     */
    private void cancelOngoingRestore() {
        if (!__currentRestoreCanceledLock.getAndSet(true)) {
            // Stops the download pool so queued downloads do not go on writing data.
            BetterDownloadFileTask.shutdownThreadPool();
            Utility.removeTempDir();
            SyncNotificationManager.notifySynchingAborted(true);
            if (timeoutCheckScheduledExecService != null) {
                timeoutCheckScheduledExecService.shutdownNow();
            }

            if (_getFullChangelogTask != null && _getFullChangelogTask.isRunning()) {
                // The running changelog is aborted through a separate task on the pool executor
                // instead of on the receiver's thread.
                AbortNetworkTask abortNetworkTask = new AbortNetworkTask(_getFullChangelogTask);
                abortNetworkTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
            Configuration.setCurrentRestoreDeviceName(null);
            setWakeLock(false);
            stopSelf();

        }
    }

    /**
     * Same teardown as a cancel, plus clearing the global restore state, resetting counters and
     * broadcasting that the restore is done.
     */
    public void restoreDone() {

        BetterDownloadFileTask.shutdownThreadPool();
        Utility.removeTempDir();
        SyncNotificationManager.notifySynchingDone(SyncAction.RESTORE);
        if (timeoutCheckScheduledExecService != null) {
            timeoutCheckScheduledExecService.shutdownNow();
        }

        if (_getFullChangelogTask != null && _getFullChangelogTask.isRunning()) {
            AbortNetworkTask abortNetworkTask = new AbortNetworkTask(_getFullChangelogTask);
            abortNetworkTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
        Configuration.setSyncing(null);
        // Clears the cancel flag so the next restore does not start out cancelled.
        Configuration.setCancelRestore(false);
        Configuration.setCurrentRestoreDeviceName(null);
        RestoreCounterHolder.reset();
        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(RESTORE_DONE_BROADCAST_KEY));
        setWakeLock(false);
        stopSelf();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver onCancelRestoreListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.e("onCancelRestoreListener  !!! onReceive ");
            if (intent.getAction().equals("ACTION_CANCEL_RESTORE")) {
                cancelOngoingRestore();
            }
        }
    };

    /**
     * Check for critical network errors and send the *nuclear* broadcast for service termination if we detect such.
     */
    private void checkRestoreNetworkExceptions(Exception e) {
        // Messages are matched by substring; "Connection refused", for example, matches "refused".
        // Other failures are only counted as failed by the caller.
        if (e != null && e.getMessage() != null) {
            String msg = e.getMessage();
            if (msg.contains("Connection reset by peer") || msg.contains("The target server failed to respond") || msg
                    .contains("Network is unreachable") || msg.contains("refused")) {
                JottaLog.e("* Critical server error KILL ME NOW!!! ***************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************");
                Context c = MyApplicationAbstract.getAppContext();
                // The kill request is sent only when an application context is available.
                if (c != null) {
                    c.sendBroadcast(new Intent("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST"));
                }
            }
        }
    }

}
