package com.garralio.mp3amplifier;

import static com.garralio.mp3amplifier.Support.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	String screenView() {
		return ((AmpApplication) app()).getTracker().lastHit.get("&cd");
	}

	@Test
	public void settingsShowTheirKeysAndSendTheScreenView() {
		PreferenceActivity settings = Robolectric.buildActivity(AmpSettings.class).setup().get();
		for (String key : new String[] { "quality", "same_folder", "holo" })
			assertNotNull(key, settings.findPreference(key));
		assertEquals("com.garralio.mp3amplifier.AmpSettings", screenView());
	}

	@Test
	public void otherAppsOpensAndSendsTheScreenView() {
		PreferenceActivity other = Robolectric.buildActivity(OtherApps.class).setup().get();
		assertEquals(1, other.getPreferenceScreen().getPreferenceCount());
		assertEquals("com.garralio.mp3amplifier.OtherApps", screenView());
	}

	@Test
	public void tutorialPagesThroughFourImages() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.imgpager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
			assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable());
		}
	}

	@Test
	public void tagReaderGivesTitleArtistAndLengthOrItsDefaults() throws Exception {
		File tone = Support.tone(app().getFilesDir(), "a.mp3");
		File text = new File(app().getFilesDir(), "b.mp3");
		Files.write(text.toPath(), "no music".getBytes());
		File bare = Support.untitled(app().getFilesDir(), "c.mp3");
		TagReader reader = new TagReader();
		reader.unknownArtist = "nobody";
		reader.execute(tone.getPath(), text.getPath(), bare.getPath()).get();

		TagReader.FileInfo fi = reader.infoCache.get(tone.getPath());
		assertEquals("Tone Tester 0:02", fi.title + " " + fi.artist + " " + fi.length);
		fi = reader.infoCache.get(text.getPath());
		assertEquals("b.mp3 nobody ", fi.title + " " + fi.artist + " " + fi.length);
		fi = reader.infoCache.get(bare.getPath());
		assertEquals("c.mp3 nobody 0:02", fi.title + " " + fi.artist + " " + fi.length);
	}
}
