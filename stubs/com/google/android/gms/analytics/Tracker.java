// Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): keeps the last hit, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private String screenName;
	public Map<String, String> lastHit;

	public void setScreenName(String name) {
		screenName = name;
	}

	public void send(Map<String, String> params) {
		lastHit = new HashMap<String, String>(params);
		lastHit.put("&cd", screenName);
	}
}
