/*
 * Launches the manifest's launcher activity against an AmpService built here and prints its
 * visible views and options menu; when files are given it also adds them, sets the scale, starts
 * amplifying, and prints the screen again after the service starts and after it stops processing.
 */
package com.garralio.mp3amplifier;

import static com.garralio.mp3amplifier.Support.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The README's start command: launches the app as the launcher does, under Robolectric, and prints
 * what its main screen shows. With -Dfiles=a.mp3,b.mp3 it adds those files as the add-files screen
 * hands them back and amplifies them (-Dscale, default 2; -Dsame_folder=true keeps the outputs beside
 * the inputs).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Walks the tree depth first: a hidden view hides its whole subtree, TextViews print their
	 * text, other leaves print their class name, and groups print nothing of their own.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (!(v instanceof ViewGroup))
			System.out.println(indent + v.getClass().getSimpleName());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static void show(AmpActivity main) throws Exception {
		// The condition is already true, so this idles the main looper, sleeps 20 ms and idles
		// once more, letting posted UI work land before anything is printed.
		Support.runUntil(() -> true);
		System.out.println("== " + main.getTitle());
		print(main.findViewById(android.R.id.content), "");
		RoboMenu menu = Support.menu(main);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  menu: " + menu.getItem(i).getTitle());
	}

	@Test
	public void start() throws Exception {
		// Set up before the activity exists, so that a bindService call the activity makes
		// resolves to this instance.
		AmpService service = Support.bindService();
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("same_folder", Boolean.getBoolean("same_folder")).commit();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		AmpActivity main = (AmpActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(main);
		if (System.getProperty("files") == null)
			return;

		Support.select(main, R.string.addfile);
		Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
		// The paths come back as a String[] extra; the scale maps to progress scale*10-10, so 2
		// gives 10 and 1.5 gives 5.
		shadowOf(main).receiveResult(select, Activity.RESULT_CANCELED,
				new Intent().putExtra("files", System.getProperty("files").split(",")));
		((android.widget.SeekBar) main.findViewById(R.id.scale)).setProgress(
				Math.round(Float.parseFloat(System.getProperty("scale", "2")) * 10 - 10));
		Support.runUntil(() -> main.info.size() == main.files.size());
		main.findViewById(R.id.amplify).performClick();
		// Robolectric only records started services, so the last recorded intent is fed to
		// onStartCommand by hand.
		service.onStartCommand(Support.lastStartedService(), 0, 1);
		show(main);
		Support.runUntil(() -> !service.isProcessing());
		show(main);

		System.out.println("notification: " + Support.finalText());
	}
}
