package com.elnebex.android.client.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.elnebex.android.client.logging.JottaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base service that keeps the CPU and Wi-Fi awake and enters the foreground through reflection.
 */
public abstract class AwakeService extends Service {

    protected String TAG = "AwakeService";
	
	protected NotificationManager mNM;
	protected PowerManager.WakeLock mWakeLock;
	protected WifiManager.WifiLock mWifiLock;

	// System API to start foreground
	protected Method mStartForeground;
	// System API to stop foreground
	protected Method mStopForeground;
	// Older API to set this service into foreground
	protected Method mSetForeground;
	// Signature of startForeground and stopForeground methods
	protected static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	protected static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	protected static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	/**
	 * These arrays are reused on every call, so concurrent foreground calls would overwrite each
	 * other's arguments.
	 */
	protected Object[] mSetForegroundArgs = new Object[1];
	protected Object[] mStartForegroundArgs = new Object[2];
	protected Object[] mStopForegroundArgs = new Object[1]; 
    /**
     * Looks up the foreground methods, falling back on setForeground
     * if startForeground/stopForeground are not available.
     */
    protected void initForegroundCompat() {
        mNM = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    	
    	try {
            // getMethod also finds inherited public methods, so this fails only when the platform
            // lacks them.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
	    	try {
	            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	        } catch (NoSuchMethodException e2) {
	            // With neither API available, the service cannot be kept in the foreground.
	            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
	        }
        }
    }

    /**
     * Errors from the invoked method are only logged, so callers cannot tell if it failed. A null
     * method means initForegroundCompat was not run.
     */
    protected void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
        	JottaLog.ex(e);
        } catch (IllegalAccessException e) {
        	JottaLog.ex(e);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    protected void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        // setForeground does not show a notification, so it is posted separately.
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    protected void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true also removes the notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API, cancelling the notification first.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    
    /**
     * 
     * @param wakeLock 是否使用wakelock
     */
	public void setWakeLock(boolean wakeLock) {
		// Locks are released in the reverse order they were acquired.
		if (wakeLock) {
			acquireWakeLock();
			acquireWifiLock();
		} else {
			releaseWifiLock();
			releaseWakeLock();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Locks are released here so they do not outlive the service.
		releaseWifiLock();
		releaseWakeLock();
		super.onDestroy();
	}	
	
	/**
	 * 保持手机唤醒
	 */
	public void acquireWakeLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock>" + mWakeLock);
		if (mWakeLock==null) {
			PowerManager pManager = ((PowerManager)getApplicationContext().getSystemService(POWER_SERVICE));
			mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference counted, so repeated acquire calls need only one release.
			mWakeLock.setReferenceCounted(false);
		}
		
    	// No timeout is given, so the lock stays held until released.
    	mWakeLock.acquire();
	}
	
	/**
	 * 释放wakeLock
	 */
	public void releaseWakeLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock>" + mWakeLock);
		if (mWakeLock!=null) JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock.isHeld()>" + mWakeLock.isHeld());
		// This can be called repeatedly, from both setWakeLock(false) and onDestroy.
		if (mWakeLock!=null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	/**
	 * 保持WIFI唤醒
	 */
	public void acquireWifiLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWifiLock>" + mWifiLock);
		if (mWifiLock==null) {
	    	WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			// WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off.
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			// Not reference counted, like the wake lock.
			mWifiLock.setReferenceCounted(false);
		}
		mWifiLock.acquire();
	}
	
	/**
	 * 释放WifiLock
	 */
	public void releaseWifiLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWifiLock>" + mWifiLock);
		if (mWifiLock!=null && mWifiLock.isHeld()) {
			JottaLog.eee("mWifiLock!!!!!!!! >>>>mWifiLock.isHeld()>" + mWifiLock.isHeld());
			mWifiLock.release();
		}
	}
}
