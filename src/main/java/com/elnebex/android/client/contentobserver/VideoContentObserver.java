/*
 * Turns video MediaStore change notifications into VIDEO sync requests for
 * SyncQueueNotifierService. The request carries the changed URI when the platform passes one.
 * Callbacks run on the thread of the Handler given to the constructor.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class VideoContentObserver extends ContentObserver {

	public VideoContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("VIDEO CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO);
		super.onChange(selfChange);
	}

	/**
	 * Logs the URI and queues a VIDEO change for it. super.onChange(selfChange) runs the base
	 * ContentObserver method, not the one-argument override above, so one notification queues one
	 * request.
	 */
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		JottaLog.d("VIDEO CONTENT OBSERVER TRIGGERED uri>" + uri.toString());
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO, uri);
		super.onChange(selfChange);
	}
}
