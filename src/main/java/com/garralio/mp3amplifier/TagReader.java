/*
 * Reads title, artist and duration for a list of audio paths on a background thread using
 * jaudiotagger. Each result is stored in infoCache under its path. A file keeps its file name, the
 * unknownArtist text and an empty length when reading fails or a tag field is empty. After each
 * file, publishProgress passes its index to the UI thread, where listener.loaded receives it so
 * the caller can look up that path in infoCache.
 */
package com.garralio.mp3amplifier;

import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

class TagReader extends AsyncTask<String, Integer, Void> {
	public static class FileInfo {
		public String title = "";
		public String artist = "";
		public String length = "";
	}

	public interface TagEventListener {
		public void loaded(int i);
	}

	Map<String, FileInfo> infoCache = new HashMap<String, FileInfo>();

	private FileInfo fi = null;
	private String[] fnames = null;
	
	public View view = null;
	public String unknownArtist = "Unknown Artist";
	
	public TagEventListener listener = null;

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		fnames = params;
		for (int i = 0; i < fnames.length; i++) {
			fi = new FileInfo();

			File f = new File(params[i]);

			fi.title = f.getName();
			fi.artist = unknownArtist;
			fi.length = "";

			try {
				AudioFile af = AudioFileIO.read(f);
				int secs = af.getAudioHeader().getTrackLength();
				// Durations under one hour become m:ss and longer ones h:mm:ss. For example, 754 s
				// gives 12:34 and 3725 s gives 1:02:05.
				if (secs < 60 * 60)
					fi.length = String.format("%d:%02d", secs / 60, secs % 60);
				else
					fi.length = String.format("%d:%02d:%02d", secs / (60 * 60), (secs / 60) % 60, secs % 60);

				Tag t = af.getTag();

				if (t != null) {
					String title = t.getFirst(FieldKey.TITLE);
					String artist = t.getFirst(FieldKey.ARTIST);
					if (title.length() > 0)
						fi.title = title;
					if (artist.length() > 0)
						fi.artist = artist;
				}

			} catch (CannotReadException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			} catch (ReadOnlyFileException e) {
				e.printStackTrace();
			} catch (InvalidAudioFrameException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Stored and reported even when reading failed, so every path gets an entry and a
			// progress call with the fallback values.
			infoCache.put(fnames[i], fi);
			
			publishProgress(i);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if (listener!=null)
			listener.loaded(values[0]);
	}
}
