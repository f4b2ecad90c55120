package com.pellevex.videocoach.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pellevex.videocoach.VideoCoachApp;
import com.google.android.gms.analytics.g;

public class AnalyticsActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		VideoCoachApp app = (VideoCoachApp) getApplication();
		app.getTracker();
	}

	@Override
	protected void onStart() {
		super.onStart();
		g.a((Context) this).a(this);
	}
	
	@Override
	protected void onStop() {
    	super.onStop();
    	g.a((Context) this).c(this);
    }
}
