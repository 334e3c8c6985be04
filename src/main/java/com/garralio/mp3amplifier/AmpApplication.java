package com.garralio.mp3amplifier;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AmpApplication extends Application {
	private Tracker tracker = null;

	/**
	 * The app's one tracker, made on first use; the screens set their name on it and send their views.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);
		return tracker;
	}
}
