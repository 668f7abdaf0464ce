/*
 * A started service that registers content observers for SMS, MMS, contacts, images, audio and
 * video on a background thread with its own Looper, so their callbacks run off the main thread.
 * onCreate starts that thread. onStartCommand only logs and asks to be restarted. onDestroy
 * unregisters the observers and quits the looper, which ends the thread. Messaging and contacts
 * URIs are watched together with their descendants; media URIs are watched without them.
 */
package com.elnebex.android.client.contentobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.logging.JottaLog;

public class ContentObserverService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		JottaLog.d("Service started");
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the observers again in onCreate.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		JottaLog.d("onCreate");
		super.onCreate();
		// Looper.prepare must run before the first new Handler(). A no-argument Handler binds to
		// the current thread's looper and throws if the thread has none.
		new Thread() {
			public void run() {
				try {
					Looper.prepare();
					// Stored so that onDestroy, on the main thread, can quit this thread's loop.
					// The field is volatile so that write is visible there.
					observerLooper = Looper.myLooper();

					smsObs = new SmsContentObserver(new Handler());
					// With notifyForDescendants true, changes notified on child URIs, such as a
					// single message's URI, also reach the observer.
					getContentResolver().registerContentObserver(BackupConstants.SMS_CONTENT_URI, true, smsObs);

					conversationObs = new SmsContentObserver(new Handler());
					getContentResolver().registerContentObserver( BackupConstants.MMS_SMS_CONVERSATION_URI, true, conversationObs);

					mmsObs = new MmsContentObserver(new Handler());
					getContentResolver().registerContentObserver(BackupConstants.MMS_CONTENT_URI, true, mmsObs);

					mmsObs2 = new MmsContentObserver(new Handler());
					getContentResolver().registerContentObserver(BackupConstants.MMS_SMS_CONTENT_URI, true, mmsObs);

					contactObs = new ContactContentObserver(new Handler());
					getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactObs);

					contactObs2 = new ContactContentObserver(new Handler());
					getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contactObs);

					imageExt = new ImageContentObserver(new Handler());
					// With notifyForDescendants false, a notification on a descendant URI, such as
					// one image's URI, is not delivered. Only notifications on this URI or its
					// ancestors are.
					getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageExt);

					imageInt = new ImageContentObserver(new Handler());
					getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, imageInt);

					audioExt = new AudioContentObserver(new Handler());
					getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioExt);

					audioInt = new AudioContentObserver(new Handler());
					getContentResolver().registerContentObserver( MediaStore.Audio.Media.INTERNAL_CONTENT_URI, false, audioInt);

					videoExt = new VideoContentObserver(new Handler());
					getContentResolver().registerContentObserver( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoExt);

					videoInt = new VideoContentObserver(new Handler());
					getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, false, videoInt);

					// Blocks and dispatches observer callbacks until observerLooper.quit() is
					// called.
					Looper.loop();
				} catch (Exception ex) {
					// An exception during registration or the loop is only logged, and the thread
					// then ends.
					JottaLog.ex(ex);
				}
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JottaLog.d("Service stopped");
		// Each instance is removed from the ContentResolver it was registered with.
		getContentResolver().unregisterContentObserver(smsObs);
		getContentResolver().unregisterContentObserver(conversationObs);
		getContentResolver().unregisterContentObserver(mmsObs);
		getContentResolver().unregisterContentObserver(mmsObs2);
		getContentResolver().unregisterContentObserver(contactObs);
		getContentResolver().unregisterContentObserver(contactObs2);
		getContentResolver().unregisterContentObserver(imageInt);
		getContentResolver().unregisterContentObserver(imageExt);
		getContentResolver().unregisterContentObserver(audioInt);
		getContentResolver().unregisterContentObserver(audioExt);
		getContentResolver().unregisterContentObserver(videoInt);
		getContentResolver().unregisterContentObserver(videoExt);
		// Ends the observers' thread; the next onCreate starts a new one.
		if (observerLooper != null) {
			observerLooper.quit();
		}
	}
	
	private volatile Looper observerLooper;
	/**
	 * Observer instances kept so onDestroy can unregister the same objects that were registered.
	 * They are assigned on the observer thread.
	 */
	SmsContentObserver smsObs;
	SmsContentObserver conversationObs;
	MmsContentObserver mmsObs;
	MmsContentObserver mmsObs2;
	ContactContentObserver contactObs;
	ContactContentObserver contactObs2;
	ImageContentObserver imageExt;
	ImageContentObserver imageInt;
	AudioContentObserver audioExt;
	AudioContentObserver audioInt;
	VideoContentObserver videoExt;
	VideoContentObserver videoInt;
}
