package com.garralio.mp3amplifier;

import static com.garralio.mp3amplifier.Support.app;
import static com.garralio.mp3amplifier.Support.finalText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmpServiceTest {
	File music;
	AmpService service;
	List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		service = Robolectric.buildService(AmpService.class).create().get();
		service.setListener(new AmpService.AmpListener() {
			public void done(int index, boolean cancelled) {
				events.add("done " + index + (cancelled ? " cancelled" : ""));
			}

			public void start(int index) {
				events.add("start " + index);
			}

			public void byteProgress(int bytes) {
				if (!events.get(events.size() - 1).startsWith("progress"))
					events.add("progress");
			}
		});
		ScanShadow.scans.clear();
	}

	/** Peak, sample count and sample rate of a decoded MP3. */
	static int[] decode(File f) throws Exception {
		int peak = 0, samples = 0, rate = 0;
		Bitstream bs = new Bitstream(new FileInputStream(f));
		Decoder dec = new Decoder();
		for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
			SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bs);
			rate = h.frequency();
			samples += sb.getBufferLength() / sb.getChannelCount();
			for (int i = 0; i < sb.getBufferLength(); i++)
				peak = Math.max(peak, Math.abs(sb.getBuffer()[i]));
		}
		bs.close();
		return new int[] { peak, samples, rate };
	}

	void run(String ringtone, String... files) throws Exception {
		Intent i = new Intent(app(), AmpService.class);
		i.putExtra(AmpService.EXTRA_INFILE, files);
		i.putExtra(AmpService.EXTRA_SCALE, 2f);
		i.putExtra(AmpService.EXTRA_QUICK, false);
		i.putExtra(AmpService.EXTRA_RINGTONE, ringtone);
		service.onStartCommand(i, 0, 1);
	}

	@Test
	public void amplifiesEachFileLouderWithItsTags() throws Exception {
		File in = Support.tone(new File(Environment.getExternalStorageDirectory(), "in"), "a.mp3");
		File bare = Support.untitled(in.getParentFile(), "b.mp3");
		run("", in.getPath(), bare.getPath());
		Support.runUntil(() -> !service.isProcessing());

		int[] before = decode(in);
		for (String name : new String[] { "a.mp3", "b.mp3" }) {
			File out = new File(music, AmpService.AMPLIFIED_PREFIX + name);
			int[] after = decode(out);
			assertEquals(2.0, after[0] / (double) before[0], 0.15);
			assertEquals(before[2], after[2]);
			assertEquals(before[1], after[1], 2000);
			Tag t = AudioFileIO.read(out).getTag();
			boolean tagged = name.equals("a.mp3");
			assertEquals((tagged ? "Tone" : name) + " (amplified)", t.getFirst(FieldKey.TITLE));
			assertEquals(tagged ? "Tester" : "Unknown artist", t.getFirst(FieldKey.ARTIST));
			assertEquals("Amplified with MP3 Amplifier", t.getFirst(FieldKey.COMMENT));
		}
		assertEquals("Amplification complete: 2 files processed", finalText());
		assertEquals("[start 0, progress, done 0, start 1, progress, done 1]", events.toString());
	}

	@Test
	public void sameFolderPutsTheOutputBesideItsInput() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("same_folder", true).commit();
		File in = Support.tone(new File(Environment.getExternalStorageDirectory(), "in"), "a.mp3");
		run("", in.getPath());
		Support.runUntil(() -> !service.isProcessing());

		assertTrue(new File(in.getParentFile(), "[AMPED] a.mp3").length() > 0);
		assertFalse(new File(music, "[AMPED] a.mp3").exists());
	}

	@Test
	public void skipsAFileThatIsNoMp3() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "in");
		File text = new File(dir, "notes.mp3");
		dir.mkdirs();
		java.nio.file.Files.write(text.toPath(), "not music at all".getBytes());
		File in = Support.tone(dir, "a.mp3");
		run("", text.getPath(), in.getPath());
		Support.runUntil(() -> !service.isProcessing());

		assertEquals(String.format("%s does not look like an MP3 file", text.getPath()), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(music, "[AMPED] notes.mp3").exists());
		assertTrue(new File(music, "[AMPED] a.mp3").length() > 0);
		assertEquals("Amplification complete: 2 files processed", finalText());
	}

	@Test
	public void stopDeletesThePartialOutputAndAborts() throws Exception {
		File in = Support.tone(new File(Environment.getExternalStorageDirectory(), "in"), "a.mp3");
		run("", in.getPath(), in.getPath());
		service.onStartCommand(new Intent(app(), AmpService.class).putExtra("stop", true), 0, 2);
		Support.runUntil(() -> !service.isProcessing());

		assertFalse(new File(music, "[AMPED] a.mp3").exists());
		assertEquals("Amplification aborted: No files processed", finalText());
		assertEquals("done 0 cancelled", events.get(events.size() - 1));
	}

	@Test
	public void previewGivesAnAmplifiedFileOrNull() throws Exception {
		File in = Support.tone(new File(Environment.getExternalStorageDirectory(), "in"), "a.mp3");
		final String[] preview = { "none" };
		service.prelistener = new AmpService.PreviewAmpListener() {
			public void done(String filename) {
				preview[0] = filename;
			}
		};
		Intent i = new Intent(app(), AmpService.class).putExtra("EXTRA_INPREVIEW", in.getPath());
		service.onStartCommand(i.putExtra("EXTRA_SCALE", 2f), 0, 1);
		Support.runUntil(() -> !"none".equals(preview[0]));

		int[] before = decode(in), after = decode(new File(preview[0]));
		assertEquals(2.0, after[0] / (double) before[0], 0.15);
		// An excerpt: the output stops once it holds as many bytes as the input.
		assertTrue(after[1] < before[1]);

		service.onStartCommand(i.putExtra("EXTRA_INPREVIEW", in.getParent()), 0, 2);
		assertNull(preview[0]);
	}

	@Test
	public void theRingtoneFileBecomesTheDefaultRingtone() throws Exception {
		Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
		File in = Support.tone(new File(Environment.getExternalStorageDirectory(), "in"), "a.mp3");
		File other = Support.tone(in.getParentFile(), "b.mp3");
		run(in.getPath(), other.getPath(), in.getPath());
		Support.runUntil(() -> !service.isProcessing());

		String out = new File(music, "[AMPED] a.mp3").getPath();
		assertNull(ScanShadow.scans.get(new File(music, "[AMPED] b.mp3").getPath()));
		Uri uri = Uri.parse("content://media/external/audio/media/7");
		ScanShadow.scans.get(out).onScanCompleted(out, uri);
		assertEquals(uri.toString(), Settings.System.getString(app().getContentResolver(), Settings.System.RINGTONE));
		assertEquals("Ringtone changed", ShadowToast.getTextOfLatestToast());
	}
}
