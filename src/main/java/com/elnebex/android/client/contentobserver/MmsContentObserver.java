/*
 * Turns MMS provider change notifications into MMS sync requests for SyncQueueNotifierService. The
 * request carries the changed URI when the platform passes one. It reports no interest in changes
 * it caused itself.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class MmsContentObserver extends ContentObserver {

	public MmsContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("MMS CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.MMS);
		super.onChange(selfChange);
	}

	/**
	 * Logs the URI and queues an MMS change for it. super.onChange(selfChange) runs the base
	 * ContentObserver method, not the one-argument override, so one notification queues one
	 * request.
	 */
	@Override
	public void onChange(boolean selfChange, Uri uri)
	{
		JottaLog.d("MMS CONTENT OBSERVER TRIGGERED uri>" + uri.toString());
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.MMS, uri);
		super.onChange(selfChange);
	}
}
