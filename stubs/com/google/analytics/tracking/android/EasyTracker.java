/*
 * Stand-in for the analytics service's EasyTracker (an analytics SDK is not rebuilt here): it
 * counts the activities started and stopped and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	static final EasyTracker instance = new EasyTracker();

	int started = 0;

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
		started++;
	}

	public void activityStop(Activity activity) {
		started--;
	}
}
