/*
 * Sends screen-view hits to Google Analytics through one lazily created tracker. init must run
 * first to store the context, or getDefaultTracker throws; in developer mode init also sets the
 * local dispatch period to 5 seconds.
 */
package com.elnebex.android.client.utility;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class Analytics {
	private static Tracker tracker;
	private static Context context;

	public static void init(Context context) {
		Analytics.context = context;
		if (MyApplicationAbstract.DEVELOPER_MODE) {
			GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(5);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one tracker.
	 */
	private synchronized static Tracker getDefaultTracker() {
		if (context == null) {
			throw new IllegalStateException("You must call Analytics.init() before using analytics tracking");
		}
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			tracker = analytics.newTracker(context.getString(R.string.analytics_tracker));
		}
		return tracker;
	}

	public static void registerScreenView(int nameResource) {
		// The name comes from a string resource and serves as both the log text and the screen
		// name.
		String name = context.getString(nameResource);
		JottaLog.d("Tracking screen view: " + name);
		Tracker mTracker = getDefaultTracker();
		mTracker.setScreenName(name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
