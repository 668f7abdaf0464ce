/*
 * Application base class whose init sets up process-wide state. It stores the application context,
 * fills the version and user-agent strings, sets client paths, starts three background services
 * and chooses full or browse mode from SD card state. It also schedules delayed work on two
 * single-thread executors: a re-check of all sync types, and notification updates. Retries of that
 * re-check after a failed sync are capped by a counter. Static helpers report whether this app is
 * the default SMS app and run media scans.
 */
package com.elnebex.android.client;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.contentobserver.ContentObserverService;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.WatchdogService;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;
import com.elnebex.android.client.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MyApplicationAbstract extends Application {

    /**
     * init overwrites these from the package info. If that lookup throws, they keep their initial
     * values.
     */
    public static String APP_VERSION_NAME = "666";
    public static Integer APP_VERSION_CODE = 666;
    public static String APP_USER_AGENT_BASE_NAME = "JANDROID";
    public static String USER_AGENT = "NO-SET";
    /** Held only by this app: its own broadcasts are received from no other app. */
    public static final String BROADCAST_PERMISSION = "com.elnebex.android.client.permission.BROADCAST";
    /**
     * Set at the start of init. getAppContext returns null before then, and
     * JottaBackupPreferenceManager's constructor depends on it.
     */
    private static Context context;
    public static boolean DEVELOPER_MODE = false;
    public static boolean EXCEPTION_LOG_MODE = false;

    /**
     * Public mutable list with no use in this class; other code reads and fills it.
     */
    public static List<SyncType> filteredRestoreSyncTypes = new ArrayList<SyncType>();

    private static final int MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS = 5;
    /**
     * Counts scheduled retries. Within this class it is only incremented and never reset, so the
     * cap holds for the life of the process.
     */
    private static AtomicInteger scheduledRetryOnFailedFinishCounter = new AtomicInteger(0); // ATOMIC!

    /**
     * Schedules a re-check 10 seconds out while the counter is below 5. Values 0 to 4 each allow
     * one schedule and log their number starting at 0, so the sixth call and every later one only
     * logs that the limit is reached.
     */
    public static void scheduleLimitedSyncRetryInFuture() {
        if (scheduledRetryOnFailedFinishCounter.get() < MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS) {
            JottaLog.e("Schedule a sync retry in future! This is attempt nr. >:" + scheduledRetryOnFailedFinishCounter.get());
            checkAllSyncTypesInFuture(10);
            scheduledRetryOnFailedFinishCounter.getAndIncrement();
        } else {
            JottaLog.e("Max number og retry after sync failure reached!");
        }
    }

    public void init(Context ctx) {
        MyApplicationAbstract.context = ctx;

        // Class.forName loads and statically initializes these classes on the thread that calls
        // init, rather than on whichever thread first uses them. A failure is only logged.
        try {
            Class.forName("android.os.AsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaAsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaLinkedBlockingDeque");
        } catch (Exception ex) {
            JottaLog.ex(ex);
        }

        // Adds this package prefix to the list java.net.URL searches for protocol handlers when it
        // resolves a URL scheme.
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

        try {
            APP_VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            APP_VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Appends the app's own tag to the platform http.agent. For version 2.1.1 with code
            // 72, the tail reads " JANDROID/2.1.1/72 (<app name>)".
            USER_AGENT = System.getProperty("http.agent") + " " + APP_USER_AGENT_BASE_NAME + "/" + APP_VERSION_NAME + "/" + APP_VERSION_CODE +
                    " (" + StringUtil.getString(R.string.app_name) + ")";
        } catch (Exception ex) {
            JottaLog.ex(ex);
        }

        // An app_name of "X" gives "/X/" as the client path and "/X/temp/" as the temp path.
        Configuration.INITIAL_CLIENT_PATH = "/" + StringUtil.getString(R.string.app_name) + "/";
        Configuration.TEMP_PATH = Configuration.INITIAL_CLIENT_PATH + "temp/";

        // These intents use getAppContext, so context must already be set above.
        startService(new Intent(MyApplicationAbstract.getAppContext(), SyncQueueNotifierService.class));
        startService(new Intent(MyApplicationAbstract.getAppContext(), WatchdogService.class));
        startService(new Intent(MyApplicationAbstract.getAppContext(), ContentObserverService.class));

        Configuration.prepareConfiguration(this);
        // A mounted SD card enables full mode; without one the app runs in browse-only mode.
        if (DataAccess.getInstance().checkSDCardIsMounted()) {
            Configuration.setModeOfApplication(ModeOfApplication.FULL_OPTION);
        } else {
            Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
        }

        Analytics.init(this);
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Scans one path. The optional counter goes up once per completed scan whatever the result, so
     * a caller can wait until its count matches the number of scans it started. Logging happens
     * only when both path and URI are non-null.
     */
    public static void scanExternalMediaUri(Context ctx, String path, final AtomicInteger scanCompleteCounter) {
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        if (uri != null && path != null) {
                            JottaLog.w(String.format("******************************** Scanned path %s -> URI = %s", path,
                                    uri.toString()));
                        }
                        if (scanCompleteCounter != null)
                            scanCompleteCounter.incrementAndGet();
                    }
                }
        );
    }

    private static final ScheduledExecutorService scheduledOneShotPool
            = new SizedLIFOScheduledExecutorService
            (new ScheduledThreadPoolExecutor(1), 1L);
    /**
     * Asks for a full check only when at least one type is enabled and the sync counters report
     * that not everything is in sync; otherwise it does nothing.
     */
    private static final Runnable checkAllSyncTypesInFutureTask = new Runnable() {
        @Override
        public void run() {
            if (JottaBackupPreferenceManager.hasAnySyncEnabled()) {
                if (!SyncCounterHolder.isAllInSync()) {
                    SyncQueueNotifierService.triggerCheckAll();
                }
            }
        }
    };

    /**
     * Every call schedules the same shared task on the one-thread executor after sec seconds.
     */
    public static void checkAllSyncTypesInFuture(int sec) {
        scheduledOneShotPool.schedule(checkAllSyncTypesInFutureTask, sec, TimeUnit.SECONDS);
    }

    /**
     * Shared by checkSyncAndNotifyInFuture and notifyAuthErrorInFuture, so both kinds of
     * notification run on one thread.
     */
    private static final ScheduledExecutorService scheduledNotification
            = new SizedLIFOScheduledExecutorService
            (new ScheduledThreadPoolExecutor(1), 1L);

    /**
     * With no type enabled it removes the sync notification. If everything is in sync it shows the
     * backup-done notification; otherwise it leaves the notification unchanged.
     */
    private static final Runnable checkIfShouldNotify = new Runnable() {
        @Override
        public void run() {
            if (!JottaBackupPreferenceManager.hasAnySyncEnabled()) {
                SyncNotificationManager.cancelNotification();
            } else if (SyncCounterHolder.isAllInSync()) {
                SyncNotificationManager.notifySynchingDone(SyncAction.BACKUP);
            }
        }
    };

    public static void checkSyncAndNotifyInFuture(int sec) {
        scheduledNotification.schedule(checkIfShouldNotify, sec, TimeUnit.SECONDS);
    }

    private static final Runnable authErrorNotify = new Runnable() {
        @Override
        public void run() {
            SyncNotificationManager.notifyAuthError();
        }
    };

    public static void notifyAuthErrorInFuture(int sec) {
        scheduledNotification.schedule(authErrorNotify, sec, TimeUnit.SECONDS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSMSApp() {
        // Before API 19 the platform has no default-SMS setting, so the app counts as default.
        // Telephony.Sms.getDefaultSmsPackage is only called on newer versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }

        // the default SMS package may be null when no SMS app is set
        return (MyApplicationAbstract.getAppContext() != null
                && MyApplicationAbstract.getAppContext().getPackageName()
                .equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(MyApplicationAbstract.getAppContext())));
    }
}
