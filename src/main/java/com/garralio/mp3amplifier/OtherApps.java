/*
 * Shows a preference-style screen whose entries come from the otherapps XML resource, and logs a
 * named screen view to Google Analytics on every creation of the activity.
 */
package com.garralio.mp3amplifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OtherApps extends PreferenceActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // A rotation recreates the activity and runs this method again, so each such restart sends
        // another screen view.
        super.onCreate(savedInstanceState);
        
        // Get tracker.
		Tracker t = ((AmpApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("com.garralio.mp3amplifier.OtherApps");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
        this.addPreferencesFromResource(R.xml.otherapps);
    }
}
