/*
 * Runs the backup screen, which lists one row per sync type and first makes sure a device exists
 * on the server for this phone. onCreate builds the list and adapter, starts
 * createOrAttachExistingDevice and registers four broadcast receivers on the application context.
 * The device name comes from an intent extra or from settings. With a name, CreateUpdateDeviceTask
 * runs; without one, GetFolderTask lists the user's devices and onDevicesFound either auto-creates
 * a device or asks the user through a dialog. Once a device is confirmed, SyncCounterHolder's
 * static counters are started and the receivers redraw rows as they report progress; onDestroy
 * unregisters the receivers.
 */
package com.elnebex.android.client.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.backend.jfs.tasks.CreateUpdateDeviceTask;
import com.elnebex.android.client.backend.jfs.tasks.GetFolderTask;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.ServerException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

import java.util.List;

/**
 * Per-type progress is held statically in SyncCounterHolder, so the activity keeps only the list
 * view and its adapter and reads counters by sync type.
 */
public class SyncronizeActivity extends SuperActivity {

    /**
     * Hidden while no device name is known; createOrUpdateDevice and onResume make it visible
     * again.
     */
    private ListView mListView;
    /**
     * Both row-updating receivers call notifyDataSetChanged on this adapter, so it has to be
     * assigned before they are registered in onCreate.
     */
    private SyncronizeViewAdapter mSyncronizeViewAdapter;
    // Define an internal BroadcastReceiver
    private final BroadcastReceiver onAllSyncTasksLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry extras, because getExtras() is dereferenced without a
            // check.
            if (intent.getAction().equals("ACTION_SYNCRONIZE_TASKS_LOADED")) {

                String taskActionType = intent.getExtras().getString("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY");
                if (taskActionType != null) {
                    // The extra holds either the all-loaded marker, which redraws the whole list,
                    // or a SyncType constant name; SyncType.valueOf throws
                    // IllegalArgumentException for any other string.
                    if (taskActionType.equals("ACTION_ALL_TASKS_LOADED_KEY")) {
                        mSyncronizeViewAdapter.notifyDataSetChanged();
                    } else {
                        SyncType type = SyncType.valueOf(taskActionType);
                        updateSyncRowLiveView(SyncCounterHolder.getIndexOfTtype(type), SyncCounterHolder.getTaskOfTtype(type));
                    }
                }
            }
        }
    };
    /**
     * On signaling of a file change
     */
    private final BroadcastReceiver onSyncronizeServiceEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.ee("onSyncronizeServiceEvent  intent>>>>>>>>" + intent);
            if (intent.getAction().equals("ACTION_SYNCRONIZE_FILE_EVENT")) {

                String taskActionType = intent.getExtras().getString("ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY");
                if (taskActionType != null) {
                    SyncType type = SyncType.valueOf(taskActionType);
                    // Only types with automatic storing enabled redraw their row, and a type with
                    // no task info in the holder is skipped.
                    if (JottaBackupPreferenceManager.isAutoStore(type)) {
                        SyncTaskInfo syncTaskInfo = SyncCounterHolder.getTaskOfTtype(type);
                        int syncTaskInfoIndex = SyncCounterHolder.getIndexOfTtype(type);
                        if (syncTaskInfo != null) {
                            updateSyncRowLiveView(syncTaskInfoIndex, syncTaskInfo);
                        }
                    }
                }
            }
        }
    };

    /**
     * Connectivity changes need no handling on this screen, so both superclass hooks are left
     * empty.
     */
    @Override
    protected void _onReConnected() {
    }

    @Override
    protected void _onDisconnected() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JottaLog.e("onCreate!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_view);
        mListView = (ListView) findViewById(R.id.presync_options_list);

        // With no device yet, the rows stay hidden until device creation succeeds.
        String device = SettingManager.getInstance().getDeviceName();
        if (device == null) {
            mListView.setVisibility(View.GONE);
        }

        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Only an explicit intent extra adds a device name to the title here; onResume also falls
        // back to the name in settings.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            String deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
            setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
        } else {
            setTitle(StringUtil.getString(R.string.backup_button_message));
        }

        // Created before the receivers below are registered, because they dereference it.
        mSyncronizeViewAdapter = new SyncronizeViewAdapter(this);
        mListView.setAdapter(mSyncronizeViewAdapter);

        // Asynchronous; depending on the server's device list it may show a dialog or finish this
        // activity.
        createOrAttachExistingDevice();

        try {
            // Registered on the application context with BROADCAST_PERMISSION, so only senders
            // holding that permission reach them. unRegisterAllReceivers must remove them from the
            // same context. The first exception is logged and skips the registrations after it.
            MyApplicationAbstract.getAppContext().registerReceiver(onAllSyncTasksLoaded, new IntentFilter("ACTION_SYNCRONIZE_TASKS_LOADED"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(onTaskCheckedListener, new IntentFilter("SYNCRONIZE_VIEW_NEED_UPDATE"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(onSyncronizeServiceEvent, new IntentFilter("ACTION_SYNCRONIZE_FILE_EVENT"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(onNoMoreSpaceKillMeSignalReceiver, new IntentFilter("NO_MORE_SPACE_KILL_ACTIVITY"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            JottaLog.ex(e);
        }

    }

    /**
     * Starts counting only when a device name is set and the holder does not report all tasks as
     * loaded.
     */
    private void getNumberOfFiles() {
        if (!StringUtil.isEmpty(SettingManager.getInstance().getDeviceName())) {
            if (!SyncCounterHolder.allTasksLoaded()) {
                SyncCounterHolder.initSyncCounter();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_autosync);
        JottaLog.e("onResume!");
        // Unlike getNumberOfFiles, this initialisation does not depend on a device name being set.
        if (!SyncCounterHolder.allTasksLoaded()) {
            SyncCounterHolder.initSyncCounter();
        }
        // onCreate always assigns the adapter first, so on a normal lifecycle this check passes
        // and every task is refreshed on each resume.
        if (mSyncronizeViewAdapter != null) {
            SyncCounterHolder.refreshAllTasks();
        }

        // The list is looked up again and its visibility follows the stored device name, so rows
        // appear once a device was saved while the screen was away.
        mListView = (ListView) findViewById(R.id.presync_options_list);
        if (mListView != null) {
            String device = SettingManager.getInstance().getDeviceName();
            if (device == null) {
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
            }
        }

        // Title priority: the intent extra, then the device name in settings, then the plain
        // backup text.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            String deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
            setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
        } else {
            String deviceName = SettingManager.getInstance().getDeviceName();
            if (deviceName == null) {
                setTitle(StringUtil.getString(R.string.backup_button_message));
            } else {
                setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
            }
        }


    }


    @Override
    public void unRegisterAllReceivers() {
        super.unRegisterAllReceivers();
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onAllSyncTasksLoaded);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onTaskCheckedListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onSyncronizeServiceEvent);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onNoMoreSpaceKillMeSignalReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }


    @Override
    protected void onPause() {
        JottaLog.e("onPause!");
        super.onPause();
        // The shared database of LocalFilesCountTask is closed in onPause, onStop and onDestroy,
        // so it is released whenever the screen leaves the foreground.
        LocalFilesCountTask.closeStaticDB();

    }

    @Override
    protected void onStop() {
        JottaLog.e("onStop!");
        super.onStop();
        LocalFilesCountTask.closeStaticDB();

    }

    @Override
    protected void onDestroy() {
        JottaLog.e("onDestroy!");
        super.onDestroy();
        // Receivers were registered on the application context, which outlives the activity, so
        // they are removed here.
        unRegisterAllReceivers();
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onRestart() {
        // Counters are cleared before the superclass call; the onResume that follows then runs
        // initSyncCounter again if not all tasks report as loaded.
        SyncCounterHolder.reset();
        super.onRestart();
        JottaLog.e("onRestart!");
    }

    /**
     * A checked or unchecked sync option clears every counter, restarts counting and redraws the
     * list.
     */
    private final BroadcastReceiver onTaskCheckedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SYNCRONIZE_VIEW_NEED_UPDATE")) {
                SyncCounterHolder.reset();
                getNumberOfFiles();

                mSyncronizeViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * syncTaskInfo must be non-null because the log line dereferences it. When the list has no
     * child view at the index, only the adapter-wide refresh runs.
     */
    private void updateSyncRowLiveView(int index, SyncTaskInfo syncTaskInfo) {

        JottaLog.ee(">>>>>>>>>>>>>>>>>>>>>>>index>>" + index + ">>>>>>>syncTaskInfo>" + syncTaskInfo.filesUploaded.get());
        View view = mListView.getChildAt(index);
        if (view != null) {
            SyncRowLiveStatus syncRowLiveStatus = (SyncRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
            if (syncRowLiveStatus != null) {
                syncRowLiveStatus.updateRow(syncTaskInfo);
            }

        }
        mSyncronizeViewAdapter.notifyDataSetChanged();
    }

    /**
     * Public, unlike the other receivers. It returns to MainActivity with an extra asking it to
     * show the no-space dialog. FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
     * MainActivity, and finish() closes this screen.
     */
    public final BroadcastReceiver onNoMoreSpaceKillMeSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("NO_MORE_SPACE_KILL_ACTIVITY")) {

                Intent fileBrowserIntent = new Intent(SyncronizeActivity.this, MainActivity.class);
                fileBrowserIntent.putExtra("SHOW_NO_MORE_SPACE_DIALOG", "SHOW_NO_MORE_SPACE_DIALOG");
                fileBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fileBrowserIntent);
                finish();
            }
        }
    };

    /**
     * An intent extra overrides the device name from settings. An explicit name marks the current
     * device as not initialised before the create-or-update call. With no name at all, the user's
     * device folders are fetched from JFS.userUrl().
     */
    private void createOrAttachExistingDevice() {
        String deviceName = SettingManager.getInstance().getDeviceName();

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
        }

        if (!Utility.isEmptyString(deviceName)) {


            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
                SettingManager.getInstance().setCurrentDeviceInited(false);
            }
            createOrUpdateDevice(deviceName);
        } else {
            new GetFolderTask(JFS.userUrl()) {

                @Override
                protected void onPostExecute(List<UploadListItem> result) {
                    // The shared progress dialog is dismissed before devices are evaluated, since
                    // evaluation may open an alert dialog.
                    JottaProgressDialog.dismissDialog();

                    onDevicesFound(result);
                }
            }.execute();
        }
    }

    /**
     * Counts ANDROID devices; autoCreateNewDevice stays true only when there are none. For
     * example, maxDevices -1 with zero Android devices auto-creates a device; maxDevices 3 with 3
     * Android devices shows the limit dialog; maxDevices 5 with 2 Android devices shows the
     * create-or-take-over dialog. maxDevices 0 with zero devices also reaches the limit dialog,
     * because 0 <= 0.
     */
    private void onDevicesFound(List<UploadListItem> devices) {
        int androidDeviceCount = 0;
        boolean autoCreateNewDevice = true;
        for (UploadListItem device : devices) {
            if (device instanceof DeviceInfo) {
                DeviceInfo deviceInfo = (DeviceInfo) device;
                if (DeviceInfo.TypeOfDevice.ANDROID.equals(deviceInfo.typeOfDevice)) {
                    autoCreateNewDevice = false;
                    androidDeviceCount++;
                }
            }
        }


        // Both checks below read -1 as no limit.
        long maxDevices = SettingManager.getInstance().getMaxDevices();
        if ((maxDevices == -1 || maxDevices > androidDeviceCount) && autoCreateNewDevice) {
            SettingManager.getInstance().setCurrentDeviceInited(false);
            createOrUpdateDevice(Utility.getAvailableDeviceName(devices, 0));
            return;
        }

        // Copied into a final local so the create-new button's listener can pass it to
        // getAvailableDeviceName.
        final List<UploadListItem> uploadListItemList = devices;
        if (maxDevices != -1 && maxDevices <= androidDeviceCount) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle(StringUtil.getString(R.string.max_devices_title));
            alertDialog.setMessage(StringUtil.getString(R.string.max_devices_message));
            alertDialog.setCancelable(false);


            // setButton, setButton2 and setButton3 fill the positive, negative and neutral
            // buttons. Upgrading opens the web page via the superclass helper and closes this
            // screen.
            alertDialog.setButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestAuthTokenAndOpenUpgradeWebPage(SyncronizeActivity.this);
                    finish();
                }
            });


            alertDialog.setButton2(StringUtil.getString(R.string.max_devices_takeover), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SyncronizeActivity.this
                            , RestoreDeviceListActivity.class);
                    // The takeover flow receives this class name as the activity to return to,
                    // plus a TAKEOVER flag.
                    intent.putExtra("TAKEOVER_RETURN_ACTIVITY", SyncronizeActivity.class.getName());
                    intent.putExtra("TAKEOVER", true);
                    startActivity(intent);
                    finish();
                }
            });

            alertDialog.setButton3(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SyncronizeActivity.this
                            , MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });
            // Non-cancelable, so the user has to pick upgrade, take over or cancel.
            Utility.showDialogSafe(alertDialog);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle("");
            alertDialog.setMessage(StringUtil.getString(R.string.unused_device_message));
            alertDialog.setCancelable(false);


            // Creating a new device keeps this screen open and picks a free name from the fetched
            // list, starting the search at 0.
            alertDialog.setButton(StringUtil.getString(R.string.unused_device_create_new), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SettingManager.getInstance().setCurrentDeviceInited(false);
                    createOrUpdateDevice(Utility.getAvailableDeviceName(uploadListItemList, 0));

                }
            });


            alertDialog.setButton2(StringUtil.getString(R.string.unused_device_takeover), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SyncronizeActivity.this
                            , RestoreDeviceListActivity.class);
                    intent.putExtra("TAKEOVER_RETURN_ACTIVITY", SyncronizeActivity.class.getName());
                    intent.putExtra("TAKEOVER", true);
                    startActivity(intent);
                    finish();
                }
            });
            Utility.showDialogSafe(alertDialog);
        }

    }

    /**
     * Runs on THREAD_POOL_EXECUTOR rather than AsyncTask's default serial executor, so it does not
     * wait behind other queued tasks. onPreExecute replaces the shared progress dialog with a
     * create-device progress bar. Only a non-null result shows the list, sets the title, dismisses
     * the bar and starts counting files.
     */
    private void createOrUpdateDevice(final String deviceName) {
        new CreateUpdateDeviceTask(deviceName) {

            // Holds the progress bar, so onPostExecute and handleError can dismiss the same
            // instance that onPreExecute showed.
            private Dialog dialog = null;

            @Override
            protected void onPreExecute() {
                JottaProgressDialog.dismissDialog();
                dialog = Utility.getCreateDeviceProgressBar(SyncronizeActivity.this);
                Utility.showDialogSafe(dialog);
            }

            @Override
            protected void onPostExecute(DeviceInfo result) {
                if (result != null) {
                    JottaLog.e("result:" + result);
                    if (mListView != null) {
                        mListView.setVisibility(View.VISIBLE);
                    }

                    setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
                    if (dialog != null) {
                        Utility.dismissDialogSafe(dialog);
                    }

                    getNumberOfFiles();

                }
            }

            @Override
            protected void handleError(Exception e) {
                JottaLog.e("onFail:", e);
                // Dismisses the progress-bar field; the builder declared below is also named
                // dialog and shadows it from that point on.
                Utility.dismissDialogSafe(dialog);

                // A ServerException supplies its own error message; any other exception falls back
                // to getMessage().
                String s = e instanceof ServerException ? ((ServerException) e).getErrorMessage() : e.getMessage();

                AlertDialog.Builder dialog = new AlertDialog.Builder(SyncronizeActivity.this);
                dialog.setTitle(StringUtil.getString(R.string.could_not_create_device_title));
                // The server's message is formatted into the localized text; the OK button closes
                // this screen.
                dialog.setMessage(String.format(StringUtil.getString(R.string.could_not_create_device_message), s));
                dialog.setPositiveButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                Utility.showDialogSafe(dialog.create());
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
