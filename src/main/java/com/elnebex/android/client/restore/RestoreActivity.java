/*
 * Screen for restoring backed-up data from one named device. It reads the device name from the
 * launching or new intent, stores it in Configuration, lists restore options through
 * RestoreViewAdapter, and uses one button that either starts RestoreService or cancels a running
 * restore. Most state lives outside the activity: Configuration.isSyncing() decides the button
 * mode, and RestoreCounterHolder holds the task list, its load progress and which tasks are
 * checked. Seven broadcast receivers are registered on the application context in onCreate and
 * removed in onDestroy; they carry selection, progress, completion and timeout events back into
 * the view. refreshViewData runs on every resume and reconnect, and it leaves the screen when no
 * device name is known.
 */
package com.elnebex.android.client.restore;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.CancelRestoreTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class RestoreActivity extends SuperActivity {
    /**
     * Request code passed to startActivityForResult when asking the system to change the default
     * SMS app.
     */
    private static final int SET_AS_DEFAULT_SMS_APP_REQCODE=0xb;
    public static final String TAG = RestoreActivity.class.getSimpleName();
    /**
     * Both views are filled in by ButterKnife.bind in onCreate, so they must not be touched before
     * that call.
     */
    @BindView(R.id.restore_option_row) ListView mListView;
    @BindView(R.id.perform_restore_button) Button performSyncButton;

    private RestoreViewAdapter mAdapter;

    /**
     * Device being restored. It stays null if no device-name extra arrived, and in that case
     * refreshViewData sends the user back to MainActivity.
     */
    public String __currentRestoreDeviceName=null;
    /**
     * Progress dialog shown by cancelRestore and dismissed in onCancelTaskDone.
     */
    public ProgressDialog cancelDialog;

    @Override
    protected void _onReConnected() {
        // After reconnecting, the button mode and the task list are re-evaluated from the current
        // sync state.
        refreshViewData();
    }

    @Override
    protected void _onDisconnected() {
        // A lost connection aborts a running restore; when nothing is syncing, cancelRestore does
        // nothing.
        cancelRestore();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The device and title are replaced only when the new intent carries the extra; otherwise
        // the current device stays.
        if (intent.getExtras()!=null&&intent.getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            String deviceName = intent.getExtras().getString("com.jotta.client.DEVICE_NAME");
            JottaLog.e("deviceName:"+deviceName);
            __currentRestoreDeviceName = deviceName;
            Configuration.setCurrentRestoreDeviceName(deviceName);
            setTitle(StringUtil.getString(R.string.restore_button_message) + " - " + deviceName);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            __currentRestoreDeviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
        }
        // This is written even when null, so a launch without the extra clears the stored name,
        // and the onResume that follows returns to MainActivity.
        Configuration.setCurrentRestoreDeviceName(__currentRestoreDeviceName);
        this.setContentView(R.layout.restore_view);
        // Must come after setContentView so the bound views exist; mListView is used on the next
        // lines.
        ButterKnife.bind(this);

        // Bind adapter to ListView
        mAdapter = new RestoreViewAdapter(this);
        mListView.setAdapter(mAdapter);

        ActionBar ab = getSupportActionBar();
        if(ab!=null) ab.setDisplayHomeAsUpEnabled(true);
        setTitle(StringUtil.getString(R.string.restore_button_message) + " - " + this.__currentRestoreDeviceName);

        try
        {
            // Registration uses the application context and the app's broadcast permission, so
            // only senders holding that permission reach these receivers, and onDestroy has to
            // unregister them explicitly.
            MyApplicationAbstract.getAppContext().registerReceiver(__onAllRestoreTasksLoaded, new IntentFilter("ACTION_RESTORE_TASKS_LOADED"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onSyncTaskChecked, new IntentFilter("RESTORE_TASK_CHECKED"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onShowChangeDefaultSMSapp, new IntentFilter("SHOW_CHANGE_DEFAULT_SMS_DIALOG"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onFileDownloadedListener, new IntentFilter("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreServiceTimeoutRequestKillEventListener, new IntentFilter("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreDoneListener, new IntentFilter("RESTORE_SYNC_DONE"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
            MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreViewNeedsUpdate, new IntentFilter("RESTORE_VIEW_NEEDS_UPDATE"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
        }
        catch(Exception e) {
            JottaLog.ex(e);
        }

    }

    @Override
    public void onResume() {
        JottaLog.e("onResume!");
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_restore);
        // Runs on each resume so the button text and enabled state match whatever changed while
        // the screen was hidden.
        refreshViewData();
    }

    @Override
    protected void onDestroy() {
        JottaLog.e("onDestroy!");
        // Clears the shared task counters so the next visit to this screen loads the task list
        // afresh.
        RestoreCounterHolder.reset();
        unRegisterAllReceivers();
        super.onDestroy();
    }

    @Override public void unRegisterAllReceivers() {
        super.unRegisterAllReceivers();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs it, and the receivers listed after that one are not
        // unregistered.
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onAllRestoreTasksLoaded);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onFileDownloadedListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onSyncTaskChecked);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreViewNeedsUpdate);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onShowChangeDefaultSMSapp);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreDoneListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreServiceTimeoutRequestKillEventListener);
        }
        catch(Exception e) {
            JottaLog.ex(e);
        }
    }

    private void refreshViewData() {
        JottaLog.e("refreshViewData!");
        // If either copy of the device name is missing, the screen finishes and MainActivity is
        // brought forward with CLEAR_TOP.
        if (Configuration.getCurrentRestoreDeviceName() == null || __currentRestoreDeviceName == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            // While syncing, the button reads Cancel. Otherwise it reads Restore and is disabled
            // if no task is checked.
            if (Configuration.isSyncing()) {
                setButtonToCancelMode();
            } else {
                setButtonToRestoreMode();
                if (!RestoreCounterHolder.hasTasksIncluded()) {
                    disableSyncButton();
                }
            }

            // If the task list has not finished loading, loading starts and the progress indicator
            // appears; the all-loaded broadcast hides it later. If the list is loaded but the
            // device name changed, the counters are reset and loaded again.
            if (!RestoreCounterHolder.allTasksLoaded()) {
                showIndeterminateProgressBar();
                RestoreCounterHolder.initSyncCounter();
            } else if (RestoreCounterHolder.deviceNameHasChangedNeedsRefresh()) {
                showIndeterminateProgressBar();
                RestoreCounterHolder.reset();
                RestoreCounterHolder.initSyncCounter();
            }
        }


    }

    /**
     * One button serves three cases: cancel a running restore, refuse while the sync service runs,
     * or confirm and start a restore.
     */
    @OnClick(R.id.perform_restore_button)
    void restoreClicked(View v) {
        // If syncing, tapping the button will cancel current sync
        if (Configuration.isSyncing()) {
            cancelRestore();
        }
        // If the sync service is running, a restore can't be started
        else if (SyncronizeService2.isServiceRunning()) {
            AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
            alertDialog.setTitle(StringUtil.getString(R.string.cant_restore_while_syncing_title));
            alertDialog.setMessage(StringUtil.getString(R.string.cant_restore_while_syncing_text));
            alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.setCancelable(true);
            Utility.showDialogSafe(alertDialog);
        }
        // Normal start of restore
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
            alertDialog.setTitle(SyncAction.RESTORE.toString());
            // When contacts are among the filtered restore types, the confirmation uses a
            // different message text.
            if (MyApplicationAbstract.filteredRestoreSyncTypes.contains(SyncType.CONTACTS))
                alertDialog.setMessage(StringUtil.getString(R.string.restore_message_no_contacts));
            else
                alertDialog.setMessage(StringUtil.getString(R.string.restore_message));
            alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming is the only path from this dialog to startRestore.
                    startRestore();
                }
            });
            alertDialog.setButton2(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.setCancelable(true);
            Utility.showDialogSafe(alertDialog);
        }
    }

    public void startRestore() {
        if (!Configuration.isSyncing() && !Configuration.isSyncing()) {
            // The list is locked so the checked tasks cannot change after the service has received
            // them.
            this.mListView.setEnabled(false); // No selections while restoring
            showIndeterminateProgressBar();
            setButtonToCancelMode();
            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreService.class);
            intent.putExtra("com.jotta.client.DEVICE_NAME", __currentRestoreDeviceName);
            // The service receives the device name and the checked task types as one
            // comma-separated string.
            intent.putExtra("SYNCTYPES_TO_RESTORE_LIST", RestoreCounterHolder.getIncludedTasksAsCommaSepList());
            startService(intent);
        }
    }

    /**
     * Static variant that needs no activity. It sets the same cancel flag and sends the same
     * broadcast, but passes null to CancelRestoreTask instead of an activity.
     */
    public static void cancelOnGoingRestore() {
        if (Configuration.isSyncing()) {
            Configuration.setCancelRestore(true);
            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_CANCEL_RESTORE"));
            new CancelRestoreTask(null).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    private void cancelRestore() {
        if (Configuration.isSyncing()) {
            // The button is disabled first so a second tap cannot start another cancel while this
            // one runs.
            disableSyncButton();
            Configuration.setCancelRestore(true);
            hideIndeterminateProgressBar();

            try{
                cancelDialog = Utility.getCanelSyncProgressBar(this);
                Utility.showDialogSafe(cancelDialog);
            } catch (WindowManager.BadTokenException e) {
                JottaLog.ex(e);
            }

            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_CANCEL_RESTORE"));

            // Unlike cancelOnGoingRestore, this call passes the activity itself to
            // CancelRestoreTask.
            new CancelRestoreTask(this).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Resets the button to restore mode and re-enables it only if the task list has fully loaded
     * (see enableSyncButton). It then dismisses the cancel dialog and closes the screen.
     */
    public void onCancelTaskDone() {
        // Updates Interface when restore is cancelled
        hideIndeterminateProgressBar();

        setButtonToRestoreMode();
        this.enableSyncButton();
        Utility.dismissDialogSafe(cancelDialog);
        finish();
    }

    private void showSyncDoneDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
        alertDialog.setTitle(StringUtil.getString(R.string.app_name));
        alertDialog.setMessage(StringUtil.getString(R.string.restore_done_message));
        alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears the flag so the done alert is not shown again, then goes home and closes
                // this screen.
                Configuration.setShowSyncDoneAlertNext(false);
                startHomeActivity();
                finish();
            }
        });
        // Not cancelable, so the user must tap OK, which is the only way this dialog clears the
        // flag and leaves.
        alertDialog.setCancelable(false);
        Utility.showDialogSafe(alertDialog);
    }

    private void startHomeActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    private void disableSyncButton() {
        this.performSyncButton.setEnabled(false);
        performSyncButton.setBackgroundResource(R.drawable.selector_grey_button);
    }

    private void enableSyncButton() {
        // Enabling is guarded: even with tasks checked, the button stays disabled until
        // RestoreCounterHolder reports that all tasks are loaded.
        if (this.isFinishedLoadingTaskList()) {
            this.performSyncButton.setEnabled(true);
            performSyncButton.setBackgroundResource(R.drawable.selector_green_button);
        }
    }

    private boolean isFinishedLoadingTaskList() {
        return RestoreCounterHolder.allTasksLoaded();
    }

    private void setButtonToRestoreMode() {
        this.performSyncButton.setText(StringUtil.getString(R.string.restore_items));
    }

    private void setButtonToCancelMode() {
        this.performSyncButton.setText(StringUtil.getString(R.string.cancel_button));
    }

    private void showIndeterminateProgressBar() {
        // Sets the determinate progress to its end value before the indeterminate indicator is
        // shown.
        this.setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    private void hideIndeterminateProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }


    public void showRestoreInProgressDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
        alertDialog.setTitle(StringUtil.getString(R.string.restore_ongoing_title));
        alertDialog.setMessage(StringUtil.getString(R.string.restore_ongoing_text));
        alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.setCancelable(true);
        Utility.showDialogSafe(alertDialog);
    }

    @Override
    public void onBackPressed() {
        // While syncing, back only shows a notice and the screen stays open.
        boolean syncing = Configuration.isSyncing();
        if (syncing) {
            showRestoreInProgressDialog();
        } else {
            if (Configuration.isSyncing()) {
                finish();
            } else {
                // When not syncing, back returns to the device list with CLEAR_TOP, so activities
                // above it on the stack are removed.
                Intent intent = new Intent(this, RestoreDeviceListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Requires KitKat APIs. When enable is true and the app is not already the default SMS app, it
     * saves the current default package in Configuration.defaultSMSApp and then launches the
     * system change dialog. It returns true only when that request was launched; if enable is
     * false or the app is already default, it returns false.
     */
    @TargetApi(value = Build.VERSION_CODES.KITKAT)
    public boolean setAppAsDefaultSMSApp(boolean enable) {
        boolean retVal = false;
        if (enable&&!MyApplicationAbstract.isDefaultSMSApp()) {
            Configuration.defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(MyApplicationAbstract.getAppContext());
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, MyApplicationAbstract.getAppContext().getPackageName());
            startActivityForResult(intent, SET_AS_DEFAULT_SMS_APP_REQCODE);
            retVal = true;
        }
        return retVal;
    }

    /**
     * getChildAt counts from the first visible row, so an index for an off-screen row gives null
     * and is skipped. Callers follow this with notifyDataSetChanged, which redraws the rows
     * anyway.
     */
    private void updateRestoreLiveView(int index, SyncTaskInfo task) {
        View view = mListView.getChildAt(index);
        if (view != null) {
            RestoreRowLiveStatus restoreRowLiveStatus = (RestoreRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
            if (restoreRowLiveStatus != null) {
                restoreRowLiveStatus.updateRow(task);
            }
        }
    }

    private void reInitRestoreCounterHolderIfNotLoaded() {
        if (!RestoreCounterHolder.allTasksLoaded()) {
            RestoreCounterHolder.initSyncCounter();
        }
    }

    /**
     * Each receiver checks the intent action again even though its filter names a single action.
     */
    private final BroadcastReceiver __onShowChangeDefaultSMSapp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SHOW_CHANGE_DEFAULT_SMS_DIALOG")) {
                RestoreActivity.this.setAppAsDefaultSMSApp(true);
            }
        }
    };

    /**
     * Fired when a task is checked or unchecked; it enables the button only if at least one task
     * stays checked and loading is complete.
     */
    private final BroadcastReceiver __onSyncTaskChecked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESTORE_TASK_CHECKED")) {
                if (RestoreCounterHolder.hasTasksIncluded()) {
                    RestoreActivity.this.enableSyncButton();
                } else {
                    RestoreActivity.this.disableSyncButton();
                }
            }
        }
    };

    private final BroadcastReceiver __onFileDownloadedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT")) {
                // The extra holds a SyncType constant name. SyncType.valueOf throws
                // IllegalArgumentException for any other string, and a missing extra skips the
                // update.
                String taskActonTypeName = intent.getExtras().getString("RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY");
                if (taskActonTypeName!=null) {
                    SyncType taskType = SyncType.valueOf(taskActonTypeName);
                    SyncTaskInfo task = RestoreCounterHolder.getTaskOfType(taskType);
                    int index = RestoreCounterHolder.getIndexOfType(taskType);
                    if (task!=null) {
                        // Each event adds one to the task's filesUploaded counter, so three
                        // download events for one type raise it by three before the row is
                        // redrawn.
                        task.filesUploaded.incrementAndGet();
                        RestoreActivity.this.updateRestoreLiveView(index, task);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver __onAllRestoreTasksLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_RESTORE_TASKS_LOADED")) {
                // The extra is either the all-loaded marker, which ends the progress indicator, or
                // the name of one SyncType whose task just finished loading.
                String taskActonType = intent.getExtras().getString("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY");
                if (taskActonType!=null) {
                    if (taskActonType.equals("ACTION_ALL_RESTORE_TASKS_LOADED_KEY")) {
                        mAdapter.notifyDataSetChanged();
                        RestoreActivity.this.hideIndeterminateProgressBar();
                    } else {
                        SyncType taskType = SyncType.valueOf(taskActonType);
                        // Refreshes only the row for the task that just loaded, then notifies the
                        // adapter so every row redraws.
                        RestoreActivity.this.updateRestoreLiveView(RestoreCounterHolder.getIndexOfType(taskType), RestoreCounterHolder.getTaskOfType(taskType));

                        mAdapter.notifyDataSetChanged();
                    }


                }
            }
        }
    };

    private final BroadcastReceiver __onRestoreViewNeedsUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESTORE_VIEW_NEEDS_UPDATE")) {
                // Clears the counters first; reInitRestoreCounterHolderIfNotLoaded then starts
                // loading only if allTasksLoaded reports false after the reset.
                RestoreCounterHolder.reset();
                reInitRestoreCounterHolderIfNotLoaded();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver __onRestoreServiceTimeoutRequestKillEventListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST")) {
                JottaLog.e("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST!!!!!!!!!!!!!!!!!!!!!!!!");
                // A service timeout is handled like a user cancel, including the cancel dialog and
                // closing the screen.
                cancelRestore();
            }
        }
    };

    private final BroadcastReceiver __onRestoreDoneListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESTORE_SYNC_DONE")) {
                // On completion the indicator is hidden and the button shows Restore again before
                // the non-cancelable done dialog appears.
                RestoreActivity.this.hideIndeterminateProgressBar();
                RestoreActivity.this.setButtonToRestoreMode();
                RestoreActivity.this.showSyncDoneDialog();
            }
        }
    };

}
