package com.garralio.mp3amplifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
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

	/** The test tone with a tag that holds no title and no artist. */
	static File untitled(File dir, String name) throws Exception {
		AudioFile af = AudioFileIO.read(tone(dir, name));
		af.getTag().deleteField(FieldKey.TITLE);
		af.getTag().deleteField(FieldKey.ARTIST);
		af.getTag().setField(FieldKey.ALBUM, "Tones");
		af.commit();
		return af.getFile();
	}

	/** The options menu of an ActionBarSherlock screen, as the host builds it. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Selects an item of a screen's options menu by its id, as a tap on it does. */
	static void select(Activity activity, int item) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
	}

	static Intent lastStartedService() {
		List<Intent> started = shadowOf(app()).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	/** Title and text of the notification that ends a run. */
	static String finalText() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(AmpService.FINAL_NOTIFICATION);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static void click(RoboMenu menu, int index) {
		((RoboMenuItem) menu.getItem(index)).click();
	}
}
