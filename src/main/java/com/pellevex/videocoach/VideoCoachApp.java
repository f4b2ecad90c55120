package com.pellevex.videocoach;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Application: holds the analytics tracker that every screen reports to.
 */
public class VideoCoachApp extends Application {
	/**
	 * Null until the first getTracker call, which is synchronized so that every caller gets the
	 * same tracker.
	 */
	private Tracker tracker;

	/**
	 * The tracker is made on first use and shared afterwards.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}
}
