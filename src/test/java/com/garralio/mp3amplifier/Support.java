package com.garralio.mp3amplifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** What the tests share: the host's side of binding AmpService, waiting for tasks, the test tone. */
final class Support {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates AmpService and has bindService hand out its binder, as the host does. */
	static AmpService bindService() {
		AmpService service = Robolectric.buildService(AmpService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AmpService.class),
				service.onBind(new Intent()));
		return service;
	}

	/** Runs the main looper while background tasks go on, until the condition holds. */
	static void runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!condition.call() && System.currentTimeMillis() < end);
		assertTrue("timed out", condition.call());
	}

	/** A 1.5 s mono 440 Hz tone at 22050 Hz, peak 8000, title "Tone", artist "Tester". */
	static File tone(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (InputStream in = Support.class.getResourceAsStream("/data/tone.mp3")) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** The options menu of an ActionBarSherlock screen, as the host builds it. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static void click(RoboMenu menu, int index) {
		((RoboMenuItem) menu.getItem(index)).click();
	}
}
