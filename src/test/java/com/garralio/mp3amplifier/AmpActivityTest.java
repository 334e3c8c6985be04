package com.garralio.mp3amplifier;

import static com.garralio.mp3amplifier.Support.app;
import static com.garralio.mp3amplifier.Support.click;
import static com.garralio.mp3amplifier.Support.lastStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AmpActivityTest {
	AmpService service;
	AmpActivity main;
	File rock, pop;

	@Before
	public void setUp() throws Exception {
		service = Support.bindService();
		main = Robolectric.buildActivity(AmpActivity.class).setup().get();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		rock = Support.tone(new File(music, "rock"), "a.mp3");
		pop = Support.tone(new File(music, "pop"), "b.MP3");
	}

	/** Hands the main screen what a screen it opened answers, as the host does. */
	void answer(Activity screen) {
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
	}

	<T extends Activity> T open(Class<T> screen) {
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request).setup().get();
	}

	void add(File... files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getPath();
		Support.select(main, R.string.addfile);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("files", paths));
	}

	View row(int position) {
		ListView lv = (ListView) main.findViewById(R.id.list);
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Picks the first folder of the select folder menu and waits for its scan. */
	AlertDialog scanFirstFolder(RoboMenu menu) throws Exception {
		click(menu, 1);
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(folders).clickOnItem(0);
		Support.runUntil(() -> menu.getItem(1).isEnabled());
		return folders;
	}

	@Test
	public void addsFilesFromAFolderWithTheirTags() throws Exception {
		Support.tone(new File(rock.getParentFile(), "com.cache"), "c.mp3");
		Support.tone(rock.getParentFile(), "[AMPED] a.mp3");
		new File(rock.getParentFile(), "notes.txt").createNewFile();
		new File(Environment.getExternalStorageDirectory(), ".hidden").mkdir();
		Support.select(main, R.string.addfile);
		FileSelectActivity select = open(FileSelectActivity.class);
		RoboMenu menu = Support.menu(select);
		Support.runUntil(() -> menu.getItem(1).isEnabled());

		assertEquals("[Music]", Arrays.toString(shadowOf(scanFirstFolder(menu)).getItems()));
		assertEquals(2, select.files.size());
		assertTrue(select.files.containsAll(Arrays.asList(rock.getPath(), pop.getPath())));

		// A new scan shows every file again, and select all takes them all, not the old filter's.
		((EditText) select.findViewById(R.id.searchText)).setText("ROCK");
		scanFirstFolder(menu);
		click(menu, 2);
		assertEquals(2, select.selected.size());
		((EditText) select.findViewById(R.id.searchText)).setText("ROCK");
		click(menu, 2);
		click(menu, 0);
		assertTrue(select.isFinishing());
		answer(select);
		add(rock);
		assertEquals(Arrays.asList(rock.getPath()), main.files);
		Support.runUntil(() -> main.info.size() == 1);
		assertEquals("Tone", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Tester  0:02", ((TextView) row(0).findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void scansTheLibraryAndOkWithNothingCheckedAnswersNothing() throws Exception {
		TestMediaProvider.rows = new String[][] { { "a.mp3", "/m/a.mp3" }, { "[AMPED] a.mp3", "/m/[AMPED] a.mp3" },
				{ "c.MP3", "/m/c.MP3" }, { "d.ogg", "/m/d.ogg" } };
		Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
		FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
		RoboMenu menu = Support.menu(select);
		Support.runUntil(() -> menu.getItem(0).isEnabled());

		assertEquals(Arrays.asList("/m/a.mp3", "/m/c.MP3"), select.files);
		click(menu, 0);
		assertTrue(select.isFinishing());
		assertNull(shadowOf(select).getResultIntent());
	}

	@Test
	public void fileOptionsMarkTheRingtoneAndRemoveAFile() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		add(rock, pop);
		Support.runUntil(() -> main.info.size() == 2);
		ListView lv = (ListView) main.findViewById(R.id.list);
		lv.performItemClick(row(0), 0, 0);
		Intent options = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(rock.getPath(), options.getStringExtra("file"));
		assertEquals(2.0f, options.getFloatExtra("scale", 0), 0);
		assertEquals("", options.getStringExtra("ringtone"));
		assertEquals("Tone", options.getStringExtra("title"));
		assertEquals("Tester", options.getStringExtra("artist"));
		FileOptionsDialog dialog = open(FileOptionsDialog.class);
		((CheckBox) dialog.findViewById(R.id.set_ringtone)).setChecked(true);
		answer(dialog);
		assertEquals(rock.getPath(), main.ringtone);
		assertEquals("Ringtone - Tester  0:02", ((TextView) row(0).findViewById(android.R.id.text2)).getText().toString());

		lv.performItemClick(row(1), 1, 1);
		dialog = open(FileOptionsDialog.class);
		dialog.findViewById(R.id.remove_button).performClick();
		answer(dialog);
		assertEquals(Arrays.asList(rock.getPath()), main.files);

		shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.telephony", false);
		lv.performItemClick(row(0), 0, 0);
		assertEquals(View.GONE, open(FileOptionsDialog.class).findViewById(R.id.set_ringtone).getVisibility());
	}

	@Test
	public void fileOptionsPlayTheOriginalAndAPreview() throws Exception {
		add(rock);
		ListView lv = (ListView) main.findViewById(R.id.list);
		lv.performItemClick(row(0), 0, 0);
		ActivityController<FileOptionsDialog> options = Robolectric.buildActivity(FileOptionsDialog.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		FileOptionsDialog dialog = options.get();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(rock)), new ShadowMediaPlayer.MediaInfo(1500, 0));
		dialog.findViewById(R.id.play_button).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.stop_button).getVisibility());
		dialog.findViewById(R.id.stop_button).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.play_button).getVisibility());
		// Playing again releases the old player.
		MediaPlayer first = dialog.mPlayer;
		dialog.findViewById(R.id.play_button).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		shadowOf(dialog.mPlayer).invokeCompletionListener();

		dialog.findViewById(R.id.preview_button).performClick();
		Intent request = lastStartedService();
		assertEquals(rock.getPath(), request.getStringExtra(AmpService.EXTRA_INPREVIEW));
		File preview = new File(app().getExternalCacheDir(), "MP3amplifierpreview.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(preview)), new ShadowMediaPlayer.MediaInfo(700, 0));
		service.onStartCommand(request, 0, 1);
		Support.runUntil(() -> dialog.previewgenerated);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.stop_preview_button).getVisibility());
		// The second preview replays the file, and Preview can be used again once it ends.
		shadowOf(dialog.mPlayer).invokeCompletionListener();
		dialog.findViewById(R.id.preview_button).performClick();
		shadowOf(dialog.mPlayer).invokeCompletionListener();
		assertTrue(dialog.findViewById(R.id.preview_button).isEnabled());
		options.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.mPlayer).getState());

		// When the service can't make a preview, the spinner goes and both buttons come back.
		File notes = new File(rock.getParentFile(), "notes.mp3");
		java.nio.file.Files.write(notes.toPath(), "not music".getBytes());
		add(notes);
		lv.performItemClick(row(1), 1, 1);
		FileOptionsDialog failing = open(FileOptionsDialog.class);
		failing.findViewById(R.id.preview_button).performClick();
		service.onStartCommand(lastStartedService(), 0, 2);
		assertEquals(View.INVISIBLE, failing.findViewById(R.id.progress).getVisibility());
		assertTrue(failing.findViewById(R.id.preview_button).isEnabled());
		assertTrue(failing.findViewById(R.id.play_button).isEnabled());
	}

	@Test
	public void amplifyRunsTheServiceAndShowsItsProgress() throws Exception {
		add(rock);
		((CheckBox) main.findViewById(R.id.quick)).setChecked(true);
		main.findViewById(R.id.amplify).performClick();
		Intent request = lastStartedService();
		assertArrayEquals(new String[] { rock.getPath() }, request.getStringArrayExtra(AmpService.EXTRA_INFILE));
		assertEquals(2.0f, request.getFloatExtra(AmpService.EXTRA_SCALE, 0), 0);
		assertTrue(request.getBooleanExtra(AmpService.EXTRA_QUICK, false));
		assertEquals("", request.getStringExtra(AmpService.EXTRA_RINGTONE));

		service.onStartCommand(request, 0, 1);
		assertEquals("Amplifying a.mp3", ((TextView) main.findViewById(R.id.status)).getText().toString());
		main.findViewById(R.id.stop).performClick();
		assertTrue(lastStartedService().getBooleanExtra("stop", false));
		Support.runUntil(() -> !service.isProcessing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.amplify).getVisibility());
		assertEquals("", ((TextView) main.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void menuOpensSettingsTutorialAndOtherApps() {
		int[] items = { R.string.settings, R.string.tutorial, R.string.other_apps };
		Class<?>[] screens = { AmpSettings.class, TutorialActivity.class, OtherApps.class };
		for (int i = 0; i < items.length; i++) {
			Support.select(main, items[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
