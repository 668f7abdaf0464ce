/*
 * Posts the app's sync status notifications from static methods. NOTIFICATION_ID carries the
 * ongoing or warning state, and NOTIFICATION_DONE carries completion. setSyncNotification posts
 * only when the sync type changes; for uploads it also registers a receiver that rewrites the same
 * notification with percent progress taken from "DATA_UPLOADED_SIGNAL" broadcasts.
 * cancelNotification unregisters that receiver, forgets the type and clears all notifications; the
 * done, warning and abort paths call it before posting. Each posting method checks the user's
 * showNotification setting first.
 */
package com.elnebex.android.client.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;

@SuppressWarnings("deprecation")
public class SyncNotificationManager {

    /**
     * Used for the ongoing upload or sync state and for the no-space, auth, locked and aborted
     * warnings, so each of these replaces the one before.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used only for the completion notification, so it can sit beside, or replace, the ongoing
     * one.
     */
    private static final int NOTIFICATION_DONE = 2;

    /**
     * Fetched once when the class loads, so the application context must already be available at
     * that point.
     */
    private static final NotificationManager nManager = (NotificationManager) MyApplicationAbstract.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * This is the last type posted; UNKNOWN means nothing is showing. cancelNotification resets
     * it, so the next call with any real type posts again.
     */
    private static SyncType currentSyncingType = SyncType.UNKNOWN;
    /**
     * The upload notification that was posted last. The progress receiver reuses its content
     * intent so a tap still opens the same screen.
     */
    private static Notification currentUploadingNotification;


    public static void setSyncNotification(SyncType syncType, AbstractFileItemInfo syncingItem) {
        if (SettingManager.getInstance().showNotification() == false) {
            return;
        }

        // Repeated calls for the same type, for example one per uploaded file, change nothing. The
        // file name shown stays the first item's until the receiver rewrites the text.
        if (syncType == currentSyncingType) {
            // Same msg as last time - do nothing.
        } else {
            currentSyncingType = syncType;

            // Both ids are cleared before a new state is posted, so a stale completion message
            // never stays next to a new sync.
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);

            if (SyncType.UPLOADS.equals(syncType)) {
                SyncronizeService2._lastSingleFileUpload = SystemClock.elapsedRealtime();
                // Unregistering first keeps the receiver registered at most once. Unregistering a
                // receiver that is not registered throws, and that exception is only logged here.
                try {
                    MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
                } catch (Exception e) {
                    // if not previously registered
                    JottaLog.ex(e);
                }
                try {
                    // Registering with BROADCAST_PERMISSION means only senders that hold that
                    // permission reach the receiver.
                    MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver, new IntentFilter("DATA_UPLOADED_SIGNAL"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }

                String currentUploadingFilename = syncType.getLocalizedName();
                if (syncingItem != null) {
                    // This keeps only the text after the last slash, for example
                    // "/sdcard/DCIM/a.jpg" becomes "a.jpg". A path with no slash gives lastIndexOf
                    // -1, so the whole string is kept.
                    currentUploadingFilename = syncingItem.localPath.substring(syncingItem.localPath.lastIndexOf("/") + 1);
                }

                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                intent.putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");
                Notification notification = createNotifcation(R.string.synching_started_title, StringUtil.getString(R.string.uploading_file_notification) + " " + currentUploadingFilename, R.drawable.status_up, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                // This assignment replaces the builder's flags. The ongoing flag stops the user
                // from swiping the notification away.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;

                nManager.notify(NOTIFICATION_ID, notification);

                currentUploadingNotification = notification;

            } else {
                // Non-upload sync types open the sync screen rather than the file browser.
                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
                Notification notification = createNotifcation(R.string.app_name, StringUtil.getString(R.string.syncing_notification) + " " + syncType.getLocalizedName(), R.drawable.status_up, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;

                nManager.notify(NOTIFICATION_ID, notification);

            }

        }
    }

    /**
     * Expects a message of the form "path;uploadedBytes;totalBytes" and turns it into a percent
     * line under NOTIFICATION_ID. Messages that are missing, have fewer than three parts or have
     * non-numeric sizes are dropped, and any parts after the third are ignored.
     */
    private static final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DATA_UPLOADED_SIGNAL")) {
                String msg = intent.getStringExtra("DATA_UPLOADED_SIGNAL_MSG");
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------->" + msg);

                if (msg == null) {
                    return;
                }

                String[] messageParts = msg.split(";");
                if (messageParts.length < 3) {
                    return;
                }

                String filename = messageParts[0];
                long uploadedBytes;
                long totalBytes;
                try {
                    uploadedBytes = Long.parseLong(messageParts[1]);
                    totalBytes = Long.parseLong(messageParts[2]);
                } catch (NumberFormatException e) {
                    JottaLog.ex(e);
                    return;
                }


                filename = filename.substring(filename.lastIndexOf("/") + 1);

                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------filename->" + filename);

                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------uploadedBytes->" + uploadedBytes);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------totalBytes->" + totalBytes);


                // Progress is computed in long arithmetic, multiplying before dividing. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25; dividing first would give 0.
                if (SettingManager.getInstance().showNotification() == true) {

                    // An empty file counts as fully uploaded
                    int progress = totalBytes > 0 ? (int) (100 * uploadedBytes / totalBytes) : 100;
                    JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------progress->" + progress);

                    PendingIntent contentIntent = currentUploadingNotification != null ? currentUploadingNotification.contentIntent : null;
                    // The notification is rebuilt on every broadcast, so the ongoing and insistent
                    // flags from setSyncNotification are not on it. If no upload notification was
                    // posted before, the content intent is null and a tap opens nothing.
                    currentUploadingNotification = createNotifcation(R.string.uploading_file_notification, String.format("%d%% of %s", progress, filename), R.drawable.status_up, contentIntent);

                    nManager.notify(NOTIFICATION_ID, currentUploadingNotification);
                }
            }

        }
    };

    /**
     * Builds, but does not post, a restore notification that opens the device list. It returns
     * null when notifications are turned off, so callers must handle that. Both ids are cleared
     * first, and currentSyncingType is left as it is.
     */
    public static Notification getRestoreNotification(SyncType syncType) {
        Notification n = null;
        if (SettingManager.getInstance().showNotification() == true) {

            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);

            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreDeviceListActivity.class);
            Notification notification = createNotifcation(R.string.app_name, StringUtil.getString(R.string.restoring_notification) + " " + syncType.getLocalizedName(), R.drawable.status_down, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // The |= keeps the builder's own flags and adds the foreground-service flag.
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

            n = notification;
        }


        return n;
    }


    /**
     * Clears everything through cancelNotification, including the progress receiver, even when
     * notifications are off. It then posts one completion notification under NOTIFICATION_DONE
     * whose target depends on the action and the last sync type.
     */
    public static void notifySynchingDone(SyncAction syncAction) {
        cancelNotification();


        //Make sure that we have an unique PendingIntent per invocation which needs to be delivered.
        //Otherwise the data in the intent will be the same which may lead to problems.

        if (SettingManager.getInstance().showNotification() == true) {

            Notification notification = null;

            if (syncAction.equals(SyncAction.RESTORE)) {

                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SYNC_ACTION", syncAction);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                notification = createNotifcation(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

            } else {

                // The target depends on the service's last sync type. A null type is treated like
                // a non-upload sync and opens the sync screen.
                SyncType lastSyncTypePerformed = SyncronizeService2._lastSyncTypePerformed;
                JottaLog.eee("lastSyncTypePerformed------------------>" + lastSyncTypePerformed);

                Intent intent;
                if (lastSyncTypePerformed != null && lastSyncTypePerformed.equals(SyncType.UPLOADS)) {
                    // This resets the service's single-upload timestamp, which setSyncNotification
                    // sets to elapsedRealtime when uploads start.
                    SyncronizeService2._lastSingleFileUpload = 1;
                    intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                    intent.putExtra("SYNC_ACTION", syncAction);
                    intent.putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");

                } else {
                    intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
                    intent.putExtra("SYNC_ACTION", syncAction);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SYNC_ACTION", syncAction);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                notification = createNotifcation(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), Intent.FLAG_ACTIVITY_NEW_TASK, intent,
                        Intent.FLAG_ACTIVITY_NEW_TASK));
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;


            }

            // NOTIFICATION_ID is cancelled again right before posting, so only the completion
            // notification remains.
            nManager.cancel(NOTIFICATION_ID);
            nManager.notify(NOTIFICATION_DONE, notification);
        }
    }


    /**
     * Shows a storage-full warning that opens the main screen. Existing notifications are cleared
     * even when the setting is off. Because cancelNotification resets the type, the next
     * setSyncNotification cancels this warning when it posts.
     */
    public static void notifyNoMoreSpace() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();

        if (SettingManager.getInstance().showNotification() == true) {
            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);

            Notification notification = createNotifcation(R.string.account_insufficient_storage_title, R.string.account_insufficient_storage_text, R.drawable.status_warn, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, notification);
        }
    }


    /**
     * Shows an auth warning whose tap starts the intent from LoginManager. The clearing steps run
     * before the setting is checked, so old notifications go away either way.
     */
    public static void notifyAuthError() {
        JottaLog.e("notifyAuthError()!!!");

        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();


        if (SettingManager.getInstance().showNotification() == true) {
            Intent intent = LoginManager.getLoginIntent();

            Notification notification = createNotifcation(R.string.account_auth_error_title, R.string.account_auth_error_text, R.drawable.status_warn, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, notification);
        }
    }


    /**
     * Shows an account-locked warning that opens the main screen. Like the other warnings, it
     * takes NOTIFICATION_ID and replaces any state shown there.
     */
    public static void notifyAccountLocked() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();

        if (SettingManager.getInstance().showNotification() == true) {
            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);

            Notification notification = createNotifcation(R.string.account_locked_title, R.string.account_locked_text, R.drawable.status_warn, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Does nothing while NetworkStateReceiver reports no storage, so the storage-full warning
     * stays visible. A restore abort opens the main screen; any other abort opens the sync screen.
     */
    public static void notifySynchingAborted(boolean isRestore) {
        if (NetworkStateReceiver.hasNoMoreStorage == false) {
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);

            if (SettingManager.getInstance().showNotification() == true) {
                // Unlike the other warnings, the receiver unregistration and cancelAll happen here
                // only when notifications are enabled.
                cancelNotification();

                @SuppressWarnings("rawtypes")
                Class targetClass = isRestore ? MainActivity.class : SyncronizeActivity.class;
                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), targetClass);

                Notification notification = createNotifcation(R.string.synching_aborted_title, R.string.synching_aborted_text, R.drawable.status_warn, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                nManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * cancelAll removes every notification the app has posted, not just the two ids, and the
     * receiver is unregistered so progress broadcasts stop changing the status bar.
     */
    public static void cancelNotification() {
        JottaLog.e("cancelNotification()!!!");
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
        } catch (Exception e) {
            //if not previously registered
            JottaLog.ex(e);
        }

        // Resetting the type makes the next setSyncNotification post even if the type is the same
        // as before.
        currentSyncingType = SyncType.UNKNOWN;
        nManager.cancelAll();
    }

    /**
     * Resolves the subtitle string resource and then uses the String overload.
     */
    private static Notification createNotifcation(int titleId, int subTitleId, int iconId, PendingIntent contentIntent) {
        return createNotifcation(titleId, StringUtil.getString(subTitleId), iconId, contentIntent);
    }

    /**
     * Each call builds a new notification stamped with the current time. A null content intent is
     * passed through as it is.
     */
    private static Notification createNotifcation(int titleId, String subTitle, int iconId, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(MyApplicationAbstract.getAppContext()).setContentTitle(StringUtil.getString(titleId)).setContentText(subTitle).setSmallIcon(iconId).setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
    }
}
