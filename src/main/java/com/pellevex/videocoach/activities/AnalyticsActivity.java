/*
 * A base activity for every screen that reports to Google Analytics: it makes the application
 * create its tracker on create, then reports the activity's start and stop to the GoogleAnalytics
 * singleton so subclasses get screen tracking without their own code.
 */
package com.pellevex.videocoach.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pellevex.videocoach.VideoCoachApp;
import com.google.android.gms.analytics.GoogleAnalytics;

public class AnalyticsActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The cast assumes the application class is VideoCoachApp; getTracker() is called only for
		// its side effect of setting up the tracker early, and its return value is discarded.
		VideoCoachApp app = (VideoCoachApp) getApplication();
		app.getTracker();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
    	super.onStop();
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
