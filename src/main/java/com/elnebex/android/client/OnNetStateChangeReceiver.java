/*
 * Broadcast receiver tied to one SuperActivity that reacts to the app's
 * "NETWORK_CONNECTION_CHANGE_EVENT" broadcasts. It reads a state name from the intent extras, maps
 * it to NetworkStateReceiver.States and acts on it. On disconnect it calls the activity's
 * disconnect callback. On reconnect it starts the sync service if needed and then calls the
 * reconnect callback. When the account is locked it posts a notification, shows a toast and logs
 * the user out. Each branch logs any exception it raises instead of rethrowing it.
 */
package com.elnebex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class OnNetStateChangeReceiver extends BroadcastReceiver {

    /**
     * The activity whose callbacks this receiver drives and which is passed to logout. It is held
     * for the receiver's whole life.
     */
    SuperActivity parentActivity;

    public OnNetStateChangeReceiver(SuperActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    private void notifyParentOnDisconnected() {
        parentActivity.onDisconnected();
    }

    private void notifyParentOnReConnected() {
        parentActivity.onReConnected();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("NETWORK_CONNECTION_CHANGE_EVENT")) {
            JottaLog.e("NETWORK_CONNECTION_CHANGE_EVENT! parentIsActivity:" + parentActivity);
            // The state arrives as the name of a States constant and is converted with valueOf
            // below.
            String stateStr = intent.getExtras().getString("NETWORK_CONNECTION_CHANGE_EVENT_MSG");
            JottaLog.e("NETWORK_CONNECTION_CHANGE_EVENT_MSG:" + stateStr);

            if (stateStr != null) {

                NetworkStateReceiver.States state = NetworkStateReceiver.States.valueOf(stateStr);
                JottaLog.e("NetworkStateReceiver.States state:" + state);

                if (NetworkStateReceiver.States.DISCONNECTED.equals(state)) {
                    try {
                        // BadTokenException is raised when a window is added for an activity whose
                        // window token is no longer valid. Here it is caught separately from other
                        // exceptions, but both are only logged.
                        notifyParentOnDisconnected();
                    } catch (WindowManager.BadTokenException ignore) {
                        JottaLog.ex(ignore);
                    } catch (Exception ex) {
                        JottaLog.ex(ex);
                    }
                } else if (NetworkStateReceiver.States.CONNECTED.equals(state)) {
                    try {
                        // The sync service is started before the activity callback, so it still
                        // starts if the callback throws.
                        SyncronizeService2.startServiceIfNotRunning();
                        notifyParentOnReConnected();
                    } catch (WindowManager.BadTokenException ignore) {
                        JottaLog.ex(ignore);
                    } catch (Exception ex) {
                        JottaLog.ex(ex);
                    }
                } else if (NetworkStateReceiver.States.NO_MORE_SPACE.equals(state)) {
                } else if (NetworkStateReceiver.States.ACCOUNT_LOCKED.equals(state)) {
                    try {
                        // Steps run in order, so if the notification or the toast throws, the
                        // logout below is skipped and only the exception is logged.
                        SyncNotificationManager.notifyAccountLocked();

                        Toast.makeText(context, StringUtil.getString(R.string
                                .account_locked_msg), Toast.LENGTH_LONG).show();

                        //Force Logout
                        Utility.logOut(parentActivity);
                    } catch (WindowManager.BadTokenException ignore) {
                        JottaLog.ex(ignore);
                    } catch (Exception ex) {
                        JottaLog.ex(ex);
                    }
                }
            }
        }
    }
}
