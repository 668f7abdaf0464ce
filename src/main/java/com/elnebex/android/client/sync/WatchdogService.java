/*
 * Runs one background thread that loops hourly for as long as the service lives. When a device
 * name is set, each pass checks the sync queue notifier and triggers a full check if the upload
 * service is not running and any sync type is enabled. The sticky start lets the system recreate
 * the service, and onDestroy interrupts the thread to end the loop.
 */
package com.elnebex.android.client.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;

public class WatchdogService extends Service {

    @Override
    public IBinder onBind(final Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // One loop thread runs while the service does; later start commands leave it be.
        if (watchingThread == null) {
            startWatching();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (watchingThread != null) {
            watchingThread.interrupt();
        }
    }

    private void startWatching() {
        watchingThread = new Thread() {
            @Override
            public void run() {
                for (; ; ) {
                    try {
                        // Without a device name the pass does nothing but sleep.
                        final String currentDevice = SettingManager.getInstance().getDeviceName();
                        JottaLog.w("Watchdog: startMakeMountPoints upload if not running and we have a syncing device>" + currentDevice);

                        if (currentDevice != null) {
                            SyncQueueNotifierService.checkIsRunning();

                            if (!SyncronizeService2.isServiceRunning() && JottaBackupPreferenceManager.hasAnySyncEnabled()) {
                                SyncQueueNotifierService.triggerCheckAll();
                            }
                        }
                        Thread.sleep(WATCHDOG_INTERVAL);
                    } catch (InterruptedException e) {
                        // onDestroy ends the loop.
                        return;
                    } catch (Exception e) {
                        // Other exceptions are logged and the loop carries on.
                        JottaLog.e("Watchdog: Exception occurred (ignoring): ", e);
                        JottaLog.ex(e);
                    }
                }
            }
        };
        watchingThread.start();
    }

    /**
     * Non-null once startWatching has run; a new service instance starts with null and so starts a
     * new thread.
     */
    private Thread watchingThread;

    /**
     * Sleep between passes in milliseconds: 1000 × 60 × 60 = 3 600 000 ms, one hour. An interrupt
     * during the sleep ends the loop.
     */
    public static final int WATCHDOG_INTERVAL = 1000 * 60 * 60;
}
