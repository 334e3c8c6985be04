/*
 * Shows the app's settings screen, built from an XML preference resource, and sends one screen
 * view to Google Analytics each time the activity is created.
 */
package com.garralio.mp3amplifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AmpSettings extends PreferenceActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The tracker lookup below casts the application object to AmpApplication, so it throws
        // ClassCastException if another Application class is declared.
        super.onCreate(savedInstanceState);
        
        // Get tracker.
		Tracker t = ((AmpApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("com.garralio.mp3amplifier.AmpSettings");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
        
        this.addPreferencesFromResource(R.xml.preferences);
    }
}
