/*
 * Runs as a started Android service that owns one background thread. The thread drains a queue of
 * changed sync types, oldest first, and starts UploadQueueProducerService for one type at a time.
 * notifyDataTypeChanged records a type at most once while it is pending, then calls
 * checkIsRunning, which starts this service when no loop thread exists. The loop dispatches only
 * when sleep mode is off and the producer is not running. It exits after about 40 s without a
 * dispatch or when interrupted, and it clears __currentThread on exit so that a later notification
 * can start a fresh loop.
 */
package com.elnebex.android.client.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SyncQueueNotifierService extends Service {

	/**
	 * IDLE_TIMEOUT is computed once at class load from this value, 10,000 × 3 = 30,000 ms, so
	 * reassigning SLEEP_INTERVAL later changes the sleep length but not the limit.
	 */
	public static int SLEEP_INTERVAL = 10 * 1000;
	public static final int IDLE_TIMEOUT = SLEEP_INTERVAL * 3;
	/**
	 * Milliseconds the loop has spent without dispatching anything, zeroed when the loop starts
	 * and after each dispatch.
	 */
	public static AtomicLong __idleTimeOut = new AtomicLong(0);
	/**
	 * Serves as the "loop is alive" flag: startQueueNotifier creates a thread only while this is
	 * null, and checkIsRunning starts the service only while it is null.
	 */
	public static Thread __currentThread = null;

	/**
	 * While true, the loop dequeues nothing, and every pass counts toward the idle limit.
	 */
	public static boolean isSleepMode = false;
	/**
	 * Ordered by TimeStampComparator, so poll returns the wrapper created earliest; 10 is only the
	 * initial capacity.
	 */
	public static PriorityBlockingQueue<SyncTypeWrapper> notifyPriQueue = new PriorityBlockingQueue<SyncTypeWrapper>(10, new TimeStampComparator());
	/**
	 * Holds one entry per pending type, which keeps a type from being queued twice while it waits.
	 */
	public static ConcurrentHashMap<SyncType, SyncTypeWrapper> notifyMap = new ConcurrentHashMap<SyncType, SyncTypeWrapper>();
	
	private static final ScheduledExecutorService scheduledNotification = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JottaLog.e("************************************>onStartCommand");
		startQueueNotifier();
		// The loop restarts only if no thread is recorded, so repeated or sticky restarts do not
		// create a second loop.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		JottaLog.d("***********onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		JottaLog.d("***********onDestroy");
		// Interrupting ends the loop, either through the isInterrupted check or through the
		// InterruptedException thrown from sleep.
		if (__currentThread != null)
			__currentThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * The stop runs 10 s after scheduling, on the single scheduler thread, unless a newer loop has
	 * started by then.
	 */
	private void stopSelfInFuture() {
		// Captured so that the delayed task can tell whether the loop that scheduled it is still
		// the recorded one.
		final Thread idleThread = Thread.currentThread();
		// stop the service a few seconds after the queue has gone idle
		try {
			scheduledNotification.schedule(new Runnable() {

				@Override
				public void run() {
					JottaLog.d("***********stopSelfInFuture executed !!");
					if (__currentThread != idleThread)
						return;
					if (__currentThread != null)
						__currentThread.interrupt();
					__currentThread = null;
					stopSelf();
				}
			}, 10, TimeUnit.SECONDS);
		} catch (Exception e) {
			JottaLog.ex(e);
		}
	}

	private void startQueueNotifier() {

		if (__currentThread == null) {
			__currentThread = new Thread() {
				public void run() {
					JottaLog.d("**********startQueueNotifier***********************************!!!!!!!!!!!!:" + __idleTimeOut.get());
					__idleTimeOut.set(0);
					while (true && !Thread.currentThread().isInterrupted()) {
						try {
							JottaLog.d("***********isSleepMode>" + isSleepMode);
							JottaLog.d("***********notifyPriQueue.size()>" + notifyPriQueue.size());

							// When items are waiting but sleep mode is on or the producer is
							// running, control falls to the idle branch, so that waiting counts
							// toward the idle limit.
							if (!isSleepMode && notifyPriQueue.size() > 0  && !UploadQueueProducerService.isServiceRunning()) {

								SyncTypeWrapper syncTypeWrapper = notifyPriQueue.poll();
								if(syncTypeWrapper!= null){								
									// The map entry is dropped before dispatch, so a change to the
									// same type that arrives while the type is being processed is
									// queued again.
									notifyMap.remove(syncTypeWrapper.syncType);
									SyncType typeToQueue = syncTypeWrapper.syncType;
									Intent intent = new Intent(MyApplicationAbstract.getAppContext(), UploadQueueProducerService.class);
									intent.putExtra(SyncConstants.SYNC_TYPE_MSG, typeToQueue.toString());
									MyApplicationAbstract.getAppContext().startService(intent);
									JottaLog.d("***********SLEEP 1000!");
									__idleTimeOut.set(0);
									Thread.sleep(1 * 1000);
								}
							} else {
								// Example: 0 → sleep → 10,000 → 20,000 → 30,000, which is not yet
								// above 30,000, → 40,000, which is. The loop therefore stops after
								// four idle sleeps, roughly 40 s.
								if (__idleTimeOut.get() > IDLE_TIMEOUT) {
									JottaLog.d("***********TIME IDLE TO LONG!!:" + __idleTimeOut.get());
									Thread.currentThread().interrupt();
									stopSelfInFuture();
									break;
								} else {
									Thread.sleep(SLEEP_INTERVAL);
									__idleTimeOut.addAndGet(SLEEP_INTERVAL);
								}
								
							}
						} catch (InterruptedException e) {
							JottaLog.ex(e);
							Thread.currentThread().interrupt();
							break;
						}
					}
					// The cleared field lets the next checkIsRunning start the service and a new
					// loop.
					__currentThread = null;
					stopSelf();
				}
			};

			__currentThread.start();
		}

	}

	/**
	 *
	 * @param syncType
	 * @param uri
	 *            - ignored.
	 */
	public static void notifyDataTypeChanged(SyncType syncType, Uri uri) {
		//ignore uri
		notifyDataTypeChanged(syncType);
	}

	/**
	 * Nothing is queued while RestoreService runs. Otherwise a type qualifies when a device name
	 * is set and auto-store is on for it; UPLOADS always qualifies.
	 */
	public static void notifyDataTypeChanged(SyncType syncType) {
		if (RestoreService.isServiceRunning())
			return;

		if ((SettingManager.getInstance().getDeviceName() != null && JottaBackupPreferenceManager.isAutoStore(syncType))
				|| SyncType.UPLOADS.equals(syncType)) {
			SyncTypeWrapper wrapper = new SyncTypeWrapper(syncType);
			// When the type is already present, put swaps in the newer wrapper, but the queue
			// keeps the older one and its place in the order, and no second entry is added.
			SyncTypeWrapper currentOrNull =	notifyMap.put(syncType, wrapper);
			if (currentOrNull == null) { // was not already in queue
				notifyPriQueue.add(wrapper);
				checkIsRunning();
			}
		}
	}

	public static void triggerCheckAll() {
		if(SettingManager.getInstance().getDeviceName() != null) {
			new JottaAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Skipped while the producer still has jobs. CAMERA_UPLOADS and UPLOADS are
					// not among the types checked here, and each listed type still passes the
					// filters in notifyDataTypeChanged.
					if (!UploadQueueProducerService.hasJobs()) {
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.CONTACTS);
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE);
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.AUDIO);
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO);
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.MMS);
						SyncQueueNotifierService.notifyDataTypeChanged(SyncType.SMS);
					}
					return null;
				}
			}.execute((Void) null);
		}
	}

	/**
	 * The timestamp is taken at creation, so a wrapper's place in the queue reflects when its type
	 * was first notified.
	 */
	public static class SyncTypeWrapper {
		public SyncType syncType;
		public long timeStamp;


		private SyncTypeWrapper(SyncType syncType) {
			this.syncType = syncType;
			// Time since boot, the same clock on every thread, so the queue orders by age.
			this.timeStamp = SystemClock.elapsedRealtime();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SyncTypeWrapper that = (SyncTypeWrapper) o;

			// Two wrappers for the same type are equal only if they were also created in the same
			// millisecond; hashCode uses the same two fields.
			if (timeStamp != that.timeStamp) return false;
			if (syncType != that.syncType) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = syncType != null ? syncType.hashCode() : 0;
			result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "SyncTypeWrapper{" +
					"syncType=" + syncType +
					", timeStamp=" + timeStamp +
					'}';
		}
	}

	public static class TimeStampComparator implements Comparator<SyncTypeWrapper> {

		@Override
		public int compare(SyncTypeWrapper x, SyncTypeWrapper y) {
			// Orders by ascending timestamp; equal timestamps compare as 0, and their relative
			// order in the queue is then unspecified.
			return (x.timeStamp < y.timeStamp) ? -1 : ((x.timeStamp > y.timeStamp) ? 1 : 0);
		}
	}

	/**
	 * The start decision depends only on __currentThread; the service scan and thread state feed
	 * the log lines alone.
	 */
	public static void checkIsRunning() {
		JottaLog.eee("<<*>>CT outside checkIsRunning isServiceRunning>" + isServiceRunning());
		JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread>" + __currentThread);

		if (__currentThread != null) {
			JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread.getState()>" + __currentThread.getState());
			JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread.isAlive()>" + __currentThread.isAlive());
		} else {
			Intent checkSyncStartedCheckSyncTypeService = new Intent(MyApplicationAbstract.getAppContext(), SyncQueueNotifierService.class);
			MyApplicationAbstract.getAppContext().startService(checkSyncStartedCheckSyncTypeService);
		}
	}

	/**
	 * Scans every running service the ActivityManager reports and matches on this class's fully
	 * qualified name.
	 */
	private static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SyncQueueNotifierService.class.getName().equals(service.service.getClassName())) {
				JottaLog.w("isServiceRunning?  YES!!!");
				return true;
			}
		}
		JottaLog.w("isServiceRunning?  NO!!!");
		return false;
	}


}
