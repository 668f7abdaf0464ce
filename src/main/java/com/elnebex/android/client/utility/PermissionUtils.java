/*
 * Checks and requests four Android runtime permissions through the support library. Each check
 * method reports whether the permission is already granted. Each request method returns true at
 * once if it is; otherwise it starts the system request and returns false. The answer then arrives
 * asynchronously at the activity's onRequestPermissionsResult with the matching request code.
 */
package com.elnebex.android.client.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

	/**
	 * Request codes are offsets from 2300 so that the callback can tell the requests apart: 2300,
	 * 2301, 2303 and 2304.
	 */
	public static final int READ_STORAGE_CODE = 2300;
	public static final int WRITE_STORAGE_CODE = READ_STORAGE_CODE+1;
	public static final int WRITE_CONTACTS_CODE = READ_STORAGE_CODE+3;
	public static final int READ_SMS_CODE = READ_STORAGE_CODE+4;

	public static boolean hasWriteExternalStoragePermission(Context context) {
	    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	           == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasReadExternalStoragePermission(Context context) {
	    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
	           == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Checks the WRITE_CONTACTS grant, which requestWriteContactsPermission also asks for.
	 */
	public static boolean hasContactsPermission(Context context) {
	    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
	           == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasReadSMSPermission(Context context) {
	    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
	           == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * A false result does not mean the permission was denied, only that the answer is still
	 * pending.
	 */
	public static boolean requestReadExternalStoragePermission(Activity activity) {
		if (hasReadExternalStoragePermission(activity)) {
			return true;
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_CODE);
		}
		return false;
	}
	
	public static boolean requestWriteExternalStoragePermission(Activity activity) {
		if (hasWriteExternalStoragePermission(activity)) {
			return true;
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_CODE);
		}
		return false;
	}
	
	public static boolean requestWriteContactsPermission(Activity activity) {
		if (hasContactsPermission(activity)) {
			return true;
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, WRITE_CONTACTS_CODE);
		}
		return false;
	}
	
	public static boolean requestReadSMSPermission(Activity activity) {
		if (hasReadSMSPermission(activity)) {
			return true;
		} else {
			// Asks for reading SMS and writing external storage together under one code, though
			// only the SMS grant decides the return value.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_SMS_CODE);
		}
		return false;
	}
}
