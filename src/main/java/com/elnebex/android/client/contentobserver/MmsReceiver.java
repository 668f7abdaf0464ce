/*
 * Receiver that only logs a warning for each broadcast it gets; it reads nothing from the intent.
 */
package com.elnebex.android.client.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnebex.android.client.logging.JottaLog;

public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		JottaLog.w("Mms onReceive!");
	}
}
