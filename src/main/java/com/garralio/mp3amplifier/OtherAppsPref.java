/*
 * Shows a preference screen loaded from the otherapps XML resource, using a styled theme and an
 * orange action bar unless the "holo" preference is true.
 */
package com.garralio.mp3amplifier;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class OtherAppsPref extends SherlockPreferenceActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it takes effect when the activity's views are
		// built.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("holo", false))
			setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.otherapps);
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("holo", false))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xff,0x88,0x00)));
	}
}
