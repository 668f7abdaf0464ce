/*
 * Base for logged-in screens: on create and resume it sends the user to onboarding when no session
 * and no saved credentials exist. Otherwise it registers, on the application context, a
 * network-change receiver and a receiver that sends the user to onboarding on an auth-error
 * broadcast. Connection events show or hide a no-network dialog and then call the subclass hooks.
 * Static helpers open the upgrade web page and show an out-of-storage dialog.
 */
package com.elnebex.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.OnNetStateChangeReceiver;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backend.jfs.tasks.GetAuthTokenTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.onboarding.OnboardingActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public abstract class SuperActivity extends AppCompatActivity  {

	public static	final	String			TAG	= SuperActivity.class.getSimpleName();
	private					Dialog			noNetConnectionDialog;

	/**
	 * Built with this activity so the receiver can call onReConnected and onDisconnected on it.
	 */
	private final BroadcastReceiver onNetStateChangeListener = new OnNetStateChangeReceiver(this);
	public final BroadcastReceiver onAuthErrorKillMeSignalReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("AUTH_ERROR_KILL_ACTIVITY")) {
				OnboardingActivity.startFromActivity(SuperActivity.this);
			}
		}
	};

	/**
	 * Receivers are registered only when no login is needed, and with the app's broadcast
	 * permission so only permitted senders reach them.
	 */
	@Override public void onCreate(Bundle savedInstanceBundle) {
		JottaLog.d("onCreate()");
		super.onCreate(savedInstanceBundle);
		if (needsLogin()) {
			OnboardingActivity.startFromActivity(this);
		}
		else {
			getApplicationContext().registerReceiver(onNetStateChangeListener,     new IntentFilter("NETWORK_CONNECTION_CHANGE_EVENT"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
			getApplicationContext().registerReceiver(onAuthErrorKillMeSignalReceiver,     new IntentFilter("AUTH_ERROR_KILL_ACTIVITY"), MyApplicationAbstract.BROADCAST_PERMISSION, null);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");
		if (needsLogin()) {
			OnboardingActivity.startFromActivity(this);
		}
	}

	/**
	 * Registration happens only on the logged-in path, and unregistering a receiver that was never
	 * registered throws, so errors are caught and logged.
	 */
	public void unRegisterAllReceivers() {
		try {
			getApplicationContext().unregisterReceiver(onNetStateChangeListener);
			getApplicationContext().unregisterReceiver(onAuthErrorKillMeSignalReceiver);
		} catch (Exception e) {
			JottaLog.ex(e);
		}
	}

	/**
	 * Hides the dialog before the subclass hook runs, so the hook sees the screen without the
	 * overlay.
	 */
	public void onReConnected(){
		this.dismissNoNetDialog();
		_onReConnected();

	}
	public void onDisconnected(){
		this.showNoNetConDialog();
		_onDisconnected();
	}
	protected abstract void _onReConnected();
	protected abstract void _onDisconnected();

	/**
	 * Requests an authToken and opens the upgrade URL
	 */
	public static void requestAuthTokenAndOpenUpgradeWebPage(final Context activity) {
		// When a token is returned, the upgrade link gets username and token as query parameters
		// so the page can sign the user in. With no token, the bare link is opened.
		new GetAuthTokenTask() {
			@Override
			protected void onPostExecute(String token) {
				if (token != null) {
					String upgradeUrl = SettingManager.getInstance().getUpgradeLink();
					String url = upgradeUrl + "?username=" + SettingManager.getInstance().getUsername() + "&token=" + token;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					activity.startActivity(i);
				} else {
					// Just open url without auth
					String upgradeUrl = SettingManager.getInstance().getUpgradeLink();

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(upgradeUrl));
					activity.startActivity(i);
				}
			}
		}.execute();
	}


	/**
	 * Asks the user to buy more storage
	 */
	public static void showNoMoreSpaceDialog(final Context context) {

		// The dialog can't be cancelled by back or an outside tap, so only Upgrade or Close ends
		// it; Close has no listener and only dismisses it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(StringUtil.getString(R.string.account_insufficient_storage_title))
				.setMessage(StringUtil.getString(R.string.account_insufficient_storage_text))
				.setCancelable(false)
				.setPositiveButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SuperActivity.requestAuthTokenAndOpenUpgradeWebPage(context);
					}
				})
				.setNegativeButton(StringUtil.getString(R.string.alert_close_button), null);
		dialog.show();
	}

	public void showNoNetConDialog () {
		String mesg = StringUtil.getString(R.string.no_net_connection_warning);
		// A new dialog is built only when none is held or the held one is hidden, so repeated
		// disconnect events don't stack dialogs.
		if (noNetConnectionDialog == null || !noNetConnectionDialog.isShowing()) {
			noNetConnectionDialog = new Dialog(this, R.style.lightbox_dialog) {
				// Back press only logs, so the user can't close the overlay while offline.
				@Override public void onBackPressed(){
					JottaLog.e("NO NO!");
				}
			};
			noNetConnectionDialog.setContentView(R.layout.lightbox_dialog);
			TextView text = (TextView) noNetConnectionDialog.findViewById(R.id.dialogText);
			text.setText(mesg);
			Utility.showDialogSafe(noNetConnectionDialog);
		}
	}
	public void dismissNoNetDialog() {
		if (noNetConnectionDialog != null) {
			Utility.dismissDialogSafe(noNetConnectionDialog);
			// Clearing the field makes the next disconnect build a new dialog.
			noNetConnectionDialog = null;
		}
	}

	/**
	 * Login is needed only when the session is logged out and no username and password are saved.
	 */
	protected boolean needsLogin() {
		return TokenManager.getInstance().isLoggedOut() && !SettingManager.getInstance().hasUsernameAndPassword();
	}

}
