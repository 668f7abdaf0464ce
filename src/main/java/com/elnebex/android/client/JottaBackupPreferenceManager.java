/*
 * Stores per-type auto-backup flags for SMS, MMS, contacts, images, audio and video as booleans in
 * the app's default shared preferences, all off by default. Each key is a sync action followed by
 * a type suffix. The instance getters and setters each handle one flag, and the static helpers map
 * a SyncType onto them using the BACKUP action. enableAutoStore and disableAutoStore write the
 * flag on a background task, wait briefly, then hand off to the sync notifier or the upload
 * producer. isAutoStore and hasAnySyncEnabled read the same flags back to tell whether any backup
 * is on.
 */
package com.elnebex.android.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.concurrent.TimeUnit;

public class JottaBackupPreferenceManager {
    /**
     * Lazily created single instance shared by every static helper below; it is built on the first
     * call to instance().
     */
    static private JottaBackupPreferenceManager instance;
    /**
     * Default shared preferences for the application context, fetched once in the constructor and
     * reused for every read and write.
     */
    private SharedPreferences prefs;

    /**
     * Every type starts disabled, so a key that was never written reads as off.
     */
    private static final boolean DEFAULT_AUTOSTORE_SMS = false;
    private static final String AUTO_STORE_SMS = "AUTO_STORE_SMS";

    private static final boolean DEFAULT_AUTOSTORE_MMS = false;
    private static final String AUTO_STORE_MMS = "AUTO_STORE_MMS";

    private static final boolean DEFAULT_AUTOSTORE_CONTACTS = false;
    private static final String AUTO_STORE_CONTACTS = "AUTO_STORE_CONTACTS";

    private static final boolean DEFAULT_AUTOSTORE_IMAGES = false;
    private static final String AUTO_STORE_IMAGES = "AUTO_STORE_IMAGES";

    private static final boolean DEFAULT_AUTOSTORE_AUDIO = false;
    private static final String AUTO_STORE_AUDIO = "AUTO_STORE_AUDIO";

    private static final boolean DEFAULT_AUTOSTORE_VIDEO = false;
    private static final String AUTO_STORE_VIDEO = "AUTO_STORE_VIDEO";

    /**
     * Creates the instance on first use. Later calls return the same object, so all callers share
     * one preferences handle.
     */
    public static JottaBackupPreferenceManager instance() {
        if (instance == null) {
            instance = new JottaBackupPreferenceManager();
        }
        return instance;
    }

    /**
     * Relies on MyApplicationAbstract.init having already stored the application context. If the
     * first instance() call comes earlier, the preferences are requested with whatever
     * getAppContext returns at that moment.
     */
    private JottaBackupPreferenceManager() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplicationAbstract
                .getAppContext());
    }

    /**
     * The key is the string form of syncAction followed by the suffix, so each action keeps its
     * own flag for each type. For example, the BACKUP and any other action never share an SMS
     * flag.
     */
    public boolean getAutoStoreSms(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_SMS, DEFAULT_AUTOSTORE_SMS);
    }

    /**
     * Writes under the same composed key that getAutoStoreSms reads, so a get with the same action
     * sees the new value.
     */
    public void setAutoStoreSms(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_SMS, autoStore);
        saveEditorValues(prefsEditor);
    }

    public boolean getAutoStoreMms(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_MMS, DEFAULT_AUTOSTORE_MMS);
    }

    public void setAutoStoreMms(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_MMS, autoStore);
        saveEditorValues(prefsEditor);
    }

    public boolean getAutoStoreContacts(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_CONTACTS, DEFAULT_AUTOSTORE_CONTACTS);
    }

    public void setAutoStoreContacts(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_CONTACTS, autoStore);
        saveEditorValues(prefsEditor);
    }

    public boolean getAutoStoreImages(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_IMAGES, DEFAULT_AUTOSTORE_IMAGES);
    }

    public void setAutoStoreImages(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_IMAGES, autoStore);
        saveEditorValues(prefsEditor);
    }

    public boolean getAutoStoreAudio(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_AUDIO, DEFAULT_AUTOSTORE_AUDIO);
    }

    public void setAutoStoreAudio(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_AUDIO, autoStore);
        saveEditorValues(prefsEditor);
    }

    public boolean getAutoStoreVideo(SyncAction syncAction) {
        return prefs.getBoolean(syncAction + AUTO_STORE_VIDEO, DEFAULT_AUTOSTORE_VIDEO);
    }

    public void setAutoStoreVideo(SyncAction syncAction, boolean autoStore) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(syncAction + AUTO_STORE_VIDEO, autoStore);
        saveEditorValues(prefsEditor);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * read straight after a set already sees the new value.
     */
    private void saveEditorValues(SharedPreferences.Editor prefsEditor) {
        prefsEditor.apply();
    }

    /**
     * Flow: doInBackground writes the flag, then onPostExecute tells the sync notifier and may
     * warn once that uploads are waiting for Wi-Fi. ctx is used only to build that warning dialog.
     */
    public static void enableAutoStore(final SyncType syncType, Context ctx) {
        new JottaAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    setAutoStore(syncType, true);
                    // Holds the follow-up step back by 500 ms after the write. An interrupt is
                    // only logged, and the follow-up in onPostExecute still runs.
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException ie) {
                    JottaLog.ex(ie);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after the flag has been written, so the notifier sees the type as enabled
                // when it reacts to the change.
                SyncQueueNotifierService.notifyDataTypeChanged(syncType);

                // The warning applies only when uploads are blocked right now and the only reason
                // is the Wi-Fi-only setting. On a mobile connection with Wi-Fi-only on, both parts
                // hold.
                if (!NetworkStateReceiver.isUploadAllowed() && NetworkStateReceiver
                        .onlyWifiUploadIsAllowed()) {
                    // Shown at most once: the flag set below makes later enables skip the dialog.
                    if (!SettingManager.getInstance().hasShownNo3GSyncDialog()) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
                        alertDialog.setTitle(StringUtil.getString(R.string
                                .cant_sync_no_3g_only_wifi_title));
                        alertDialog.setMessage(StringUtil.getString(R.string
                                .cant_sync_no_3g_only_wifi));
                        alertDialog.setButton(StringUtil.getString(R.string
                                        .ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.cancel();
                                    }
                                });
                        alertDialog.setCancelable(true);

                        Utility.showDialogSafe(alertDialog);

                        SettingManager.getInstance().setHasShownNo3GSyncDialog(true);
                    }
                }
            }
        }.execute((Void) null);
    }

    /**
     * Mirrors enableAutoStore, but after the flag is cleared it removes queued work and stops
     * uploads for that type instead of notifying. No dialog is involved.
     */
    public static void disableAutoStore(final SyncType syncType) {
        new JottaAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    setAutoStore(syncType, false);
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException ie) {
                    JottaLog.ex(ie);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs only after the flag is cleared and the pause is over.
                UploadQueueProducerService.removeAndStopCurrentUploads(syncType);
            }
        }.execute((Void) null);
    }

    /**
     * Dispatches on the type and always writes the BACKUP action's flag. Any type outside the six
     * listed, such as UPLOADS, falls through without writing anything.
     */
    private static void setAutoStore(SyncType syncType, boolean autoStore) {
        if (syncType.equals(SyncType.SMS)) {
            JottaBackupPreferenceManager.instance().setAutoStoreSms(SyncAction.BACKUP, autoStore);
        } else if (syncType.equals(SyncType.MMS)) {
            JottaBackupPreferenceManager.instance().setAutoStoreMms(SyncAction.BACKUP, autoStore);
        } else if (syncType.equals(SyncType.CONTACTS)) {
            JottaBackupPreferenceManager.instance().setAutoStoreContacts(SyncAction.BACKUP,
                    autoStore);
        } else if (syncType.equals(SyncType.IMAGE)) {
            JottaBackupPreferenceManager.instance().setAutoStoreImages(SyncAction.BACKUP,
                    autoStore);
        } else if (syncType.equals(SyncType.AUDIO)) {
            JottaBackupPreferenceManager.instance().setAutoStoreAudio(SyncAction.BACKUP, autoStore);
        } else if (syncType.equals(SyncType.VIDEO)) {
            JottaBackupPreferenceManager.instance().setAutoStoreVideo(SyncAction.BACKUP, autoStore);
        }
    }

    /**
     * Clears all six flags directly on the calling thread. Unlike disableAutoStore, it neither
     * pauses nor stops uploads. Each write goes through apply(), so the disk writes finish
     * asynchronously.
     */
    public static void disableAllAutoStoreTypes() {
        JottaBackupPreferenceManager.setAutoStore(SyncType.AUDIO, false);
        JottaBackupPreferenceManager.setAutoStore(SyncType.VIDEO, false);
        JottaBackupPreferenceManager.setAutoStore(SyncType.IMAGE, false);
        JottaBackupPreferenceManager.setAutoStore(SyncType.MMS, false);
        JottaBackupPreferenceManager.setAutoStore(SyncType.SMS, false);
        JottaBackupPreferenceManager.setAutoStore(SyncType.CONTACTS, false);
    }

    /**
     * Reads the BACKUP action's flag for each of the six stored types. UPLOADS has no stored flag
     * and is always reported as enabled. Any other type reports false.
     */
    public static boolean isAutoStore(SyncType syncType) {
        if (syncType.equals(SyncType.SMS)) {
            return instance().getAutoStoreSms(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.MMS)) {
            return instance().getAutoStoreMms(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.CONTACTS)) {
            return instance().getAutoStoreContacts(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.IMAGE)) {
            return instance().getAutoStoreImages(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.AUDIO)) {
            return instance().getAutoStoreAudio(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.VIDEO)) {
            return instance().getAutoStoreVideo(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.UPLOADS)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true at the first selectable type whose isAutoStore is true. It returns false if
     * none is on or if ALL_SELECTABLE is empty.
     */
    public static boolean hasAnySyncEnabled() {
        for (SyncType syncType : SyncType.ALL_SELECTABLE) {
            if (isAutoStore(syncType)) {
                return true;
            }
        }
        return false;
    }
}
