/*
 * Decides whether uploads may run and reports connectivity, storage and account-lock states
 * through NETWORK_CONNECTION_CHANGE_EVENT broadcasts. onReceive reads the active network and, when
 * an upload is allowed, triggers a check of all sync types. The isUploadAllowed overloads all end
 * in the boolean version, which combines network type, the Wi-Fi and mobile settings, and the
 * static flags. setNoMoreStorageState and setAccountLocked clear the upload queue and turn off
 * automatic backup types. The storage path also schedules a kill of ongoing work, and that kill
 * sets triggerKillSync until a SYNC_KILLED_SIGNAL broadcast clears it.
 */
package com.elnebex.android.client.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.SizedFIFOScheduledExecutorService;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Sent as toString() text in the NETWORK_CONNECTION_CHANGE_EVENT_MSG extra, so renaming a
	 * constant changes what receivers get.
	 */
	public enum States {
		DISCONNECTED, CONNECTED, NO_MORE_SPACE, ACCOUNT_LOCKED
	}

	/**
	 * Set true by the kill task in triggerKillAllOngoingServices and set back to false by
	 * onKilledRecived. It is volatile because an executor thread writes it.
	 */
	public static volatile boolean triggerKillSync = false;
	/**
	 * While true, every path of isUploadAllowed returns false. It is set by setNoMoreStorageState
	 * and cleared by that method's delayed task about 6 s later.
	 */
	public static volatile boolean hasNoMoreStorage = false;
	/**
	 * Set by setAccountLocked. While it is true, isUploadAllowed returns false on every path.
	 */
	public static volatile boolean accountIsLocked = false;

	/**
	 * One-thread scheduler for the delayed follow-up task of setNoMoreStorageState.
	 */
	private static final SizedFIFOScheduledExecutorService scheduledStateChangeFirstTaskRunOneShotPool = new SizedFIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);

	/**
	 * One-thread scheduler for the delayed kill task of triggerKillAllOngoingServices.
	 */
	private static final ScheduledExecutorService scheduledKillAllOneShotPool = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);

	/**
	 * Registered by the kill task. On SYNC_KILLED_SIGNAL it unregisters itself, so it handles one
	 * signal per registration, and then clears triggerKillSync.
	 */
	private static final BroadcastReceiver onWaitForKilledSignalReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("SYNC_KILLED_SIGNAL")) {
				JottaLog.ee("SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL");

				MyApplicationAbstract.getAppContext().unregisterReceiver(onWaitForKilledSignalReciver);

				onKilledRecived();

			}
		}
	};

	public static void onKilledRecived() {
		triggerKillSync = false;
	}

	/**
	 * Any non-null active network counts as connected here, even when isConnected() is false.
	 * isUploadAllowed still checks hasNetConncetion before allowing anything.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		JottaLog.e("NetworkStateReceiver onReceive() called! info:" + info);

		if (info != null) {
			// Runs a full check only when the current network and settings permit uploading. The
			// state broadcast below is sent either way.
			if(NetworkStateReceiver.isUploadAllowed())
				SyncQueueNotifierService.triggerCheckAll();

			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.CONNECTED.toString());
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);
		} else {
			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.DISCONNECTED.toString());
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);
		}

	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean hasNetConncetion() {
		ConnectivityManager connManager = (ConnectivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Example: Wi-Fi setting on and mobile setting off gives true; with both on it gives false,
	 * because mobile uploads are also allowed.
	 */
	public static boolean onlyWifiUploadIsAllowed() {
		return SettingManager.getInstance().getAutoBackupWifi() && !SettingManager.getInstance().getAutoBackup3g();
	}

	public static boolean isUploadAllowed() {
		return isUploadAllowed(SyncronizeService2.getUploadingManualFileUpload());
	}

	/**
	 * Only an item whose syncType is UPLOADS lifts the mobile-data setting. A null item gives
	 * false, so the settings apply unchanged.
	 */
	public static boolean isUploadAllowed(AbstractFileItemInfo item) {
		return isUploadAllowed(item != null && SyncType.UPLOADS.equals(item.syncType));
	}

	/**
	 * Example: on Wi-Fi (type 1) with the Wi-Fi setting on, connected, and neither flag set, the
	 * result is true. On TYPE_MOBILE with the mobile setting off, the result is true only if
	 * overrideNot3GSyncUploadSettings is true. Mobile sub-types and no network set neither
	 * connection flag, so they always give false.
	 */
	public static boolean isUploadAllowed(boolean overrideNot3GSyncUploadSettings) {
		boolean allowed = false;
		boolean upLoadOnWifi = SettingManager.getInstance().getAutoBackupWifi();
		boolean upLoadOn3G = SettingManager.getInstance().getAutoBackup3g();
		ConnectivityManager connManager = (ConnectivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Stays -10 when there is no active network, which sends the check to the final else
		// branch.
		int networkInfo = -10;
		if (info != null)
			networkInfo = info.getType();
		boolean hasMobileCon = false;
		boolean hasWifiOrBetterCon = false;
		// 10, 11 and 12 are the hidden mobile sub-types (FOTA, IMS, CBS)
		if (networkInfo >= 1 && networkInfo != ConnectivityManager.TYPE_MOBILE_MMS && networkInfo != ConnectivityManager.TYPE_MOBILE_SUPL && networkInfo != ConnectivityManager.TYPE_MOBILE_DUN && networkInfo != ConnectivityManager.TYPE_MOBILE_HIPRI && networkInfo != 10 && networkInfo != 11 && networkInfo != 12) {
			hasWifiOrBetterCon = true;
		} else if (networkInfo == ConnectivityManager.TYPE_MOBILE) {
			hasMobileCon = true;
		} else {
			// For mobile sub-types or no network the storage flag ends the check here; on the other
			// networks it is checked below.
			if (hasNoMoreStorage) {
				JottaLog.ee("No more storage!");
				return allowed;
			}
		}

		// Requires isConnected, so a network that exists but is not connected gives false.
		if (hasNetConncetion()) {
			if (accountIsLocked) {
				JottaLog.ee("Account is locked!");
			} else if (hasNoMoreStorage) {
				JottaLog.ee("No more storage!");
			} else if (hasWifiOrBetterCon && upLoadOnWifi) {
				allowed = true;
			} else if (hasMobileCon && (upLoadOn3G || overrideNot3GSyncUploadSettings)) {
				allowed = true;
			} else {
				if (triggerKillSync) {
				}
			}
		}
		return allowed;
	}

	/**
	 * Only tries to refresh the access token. Any exception is sent to Crashlytics and printed,
	 * and never reaches the caller.
	 */
	public static void setAuthErrorState() {
		try {
			TokenManager.getInstance().refreshAccessToken();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public static void setNoMoreStorageState() {
		// While a previous storage error is pending the flag stays true, so repeated calls do
		// nothing until the delayed task resets it.
		if (!NetworkStateReceiver.hasNoMoreStorage) {

			hasNoMoreStorage = true;

			SyncCounterHolder.reset();

			UploadQueueProducerService.removeAllQueuedItems();
			JottaBackupPreferenceManager.disableAllAutoStoreTypes();

			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.NO_MORE_SPACE.toString());
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);

			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("NO_MORE_SPACE_KILL_ACTIVITY"));

			try {

				// After 6 s the task schedules the kill, which runs 500 ms later, at about 6.5 s.
				// It then clears hasNoMoreStorage straight away, so a later error can start this
				// sequence again.
				scheduledStateChangeFirstTaskRunOneShotPool.schedule(new Runnable() {
					@Override
					public void run() {
						// killRestore is false, so an ongoing restore keeps running.
						NetworkStateReceiver.triggerKillAllOngoingServices(onWaitForKilledSignalReciver, false);
						NetworkStateReceiver.hasNoMoreStorage = false;
						SyncNotificationManager.notifyNoMoreSpace();
					}
				}, 6, TimeUnit.SECONDS);

			} catch (Exception e) {
				JottaLog.ex(e);
			}
		}
	}

	/**
	 * Work is done 500 ms later on the kill scheduler, and the method returns at once. A failure
	 * to schedule is only logged.
	 */
	public static void triggerKillAllOngoingServices(final BroadcastReceiver onWaitForKilledSignalReciver, final boolean killRestore) {
		try {
			scheduledKillAllOneShotPool.schedule(new Runnable() {
				@Override
				public void run() {
					JottaLog.ee("---------------------------- triggerKillAllOngoingServices !!!!!!!!!!!!!!! ");

					if (killRestore)
						RestoreActivity.cancelOnGoingRestore();

					JottaBackupPreferenceManager.disableAllAutoStoreTypes();
					UploadQueueProducerService.removeAllQueuedItems();

					// Registered with BROADCAST_PERMISSION, so only senders that hold that
					// permission can deliver the signal.
					MyApplicationAbstract.getAppContext().registerReceiver(onWaitForKilledSignalReciver, new IntentFilter("SYNC_KILLED_SIGNAL"), MyApplicationAbstract.BROADCAST_PERMISSION, null);

					// Set after the receiver is registered. onKilledRecived clears it once the
					// signal arrives.
					triggerKillSync = true;

				}
			}, 500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			JottaLog.e("WTF!!! e:" + e.getMessage());
			JottaLog.ex(e);
		}
	}

	/**
	 * Unlike setNoMoreStorageState it has no guard and no delayed kill, so each call clears the
	 * queue and broadcasts again.
	 */
	public static void setAccountLocked() {

		accountIsLocked = true;

		UploadQueueProducerService.removeAllQueuedItems();
		JottaBackupPreferenceManager.disableAllAutoStoreTypes();

		Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
		bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.ACCOUNT_LOCKED.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(bi);
	}

}
