package com.pellevex.videocoach.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.pellevex.videocoach.VideoCoachApp;
import com.google.android.gms.analytics.HitBuilders;

/**
 * For tracking usage with Google Analytics
 *
 */
public class AnalyticsTracker {
	/**
	 * Record view of specified screen.
	 */
	public static void trackScreen(Context context, String screenName) {
		((VideoCoachApp) ((Activity) context).getApplication())
				.getTracker()
				.send(new HitBuilders.EventBuilder().setCategory(screenName).build());
	}

	/**
	 * Record specified event, labelled with the device brand and name.
	 */
	public static void trackEvent(Context context, String category, String action) {
		((VideoCoachApp) ((Activity) context).getApplication())
				.getTracker()
				.send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action)
				.setLabel(Build.BRAND + "," + Build.DEVICE).build());
	}
}
