// Stand-in for Google Analytics, which no registry serves: only the members the app calls. It sends
// nothing anywhere; each Tracker keeps the last hit it was given.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
