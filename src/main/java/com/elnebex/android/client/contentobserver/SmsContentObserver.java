/*
 * Turns SMS and conversation change notifications into SMS sync requests for
 * SyncQueueNotifierService. The request carries the changed URI when the platform passes one. It
 * accepts notifications for changes it caused itself.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class SmsContentObserver extends ContentObserver {

	public SmsContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("SMS CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.SMS);
		super.onChange(selfChange);
	}

	/**
	 * Logs the URI and queues an SMS change for it. super.onChange(selfChange) runs the base
	 * ContentObserver method, not the one-argument override, so one notification queues one
	 * request.
	 */
	@Override
	public void onChange(boolean selfChange, Uri uri)
	{
		JottaLog.d("SMS CONTENT OBSERVER TRIGGERED uri>" + uri.toString());
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.SMS, uri);
		super.onChange(selfChange);
	}
}
