/*
 * Waits in the background until download threads stop, then resets the restore state in
 * Configuration and tells the activity. doInBackground polls
 * BetterDownloadFileTask.hasRunningThreads once per second. onPostExecute clears the syncing flag,
 * the cancel flag and the current restore device name before calling onCancelTaskDone.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public class CancelRestoreTask extends JottaAsyncTask<Void, Void, Void> {

    private RestoreActivity restoreActivity;

    public CancelRestoreTask(RestoreActivity syncViewActivity) {
        restoreActivity = syncViewActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JottaLog.e("Sync cancel startMakeMountPoints");
        int wait = 0;
        try {
            while (BetterDownloadFileTask.hasRunningThreads()) {
                Thread.sleep(1000);
                wait += 1;
                JottaLog.e(" RestoreActivity  executeServerTask -___wait:" + wait);
                // wait counts seconds, so forceCancel is called on the fourth pass and on every
                // pass after it while threads remain.
                if (wait >= 4) {
                    forceCancel();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and onPostExecute still resets the state.
            JottaLog.e("Exception occurred: ", e);
        }
        return null;
    }

    private void forceCancel() {
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        JottaLog.e("!!!onPostExecute!!!");
        Configuration.setSyncing(null);
        Configuration.setCancelRestore(false);
        Configuration.setCurrentRestoreDeviceName(null);
        try {
            // The activity may be null. Errors from its callback are logged, so the reset above
            // still stands.
            if (restoreActivity != null) {
                restoreActivity.onCancelTaskDone();
            }
        } catch (Exception e) {
            JottaLog.e("Exception occurred: ", e);
        }
    }
}
