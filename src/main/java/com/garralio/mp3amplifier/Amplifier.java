/*
 * Amplifies one MP3 file on a background thread through native code, then copies its tags onto the
 * output. doInBackground reads the sample rate, passes the settings to initConv and calls
 * procChunk until it returns 0, publishing the native processed position after each chunk.
 * onProgressUpdate forwards that position to the listener and turns a false return into a stop,
 * which the loop honours on a later pass. cleanUp follows the loop in the same execute, and
 * onPostExecute then calls listener.done on the main thread.
 */
package com.garralio.mp3amplifier;

import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class Amplifier extends AsyncTask<String, Integer, Void>  {
    static {
    	System.loadLibrary("ampcore");
    }
    
    private float mScale;
    private String inF, outF;
    
	public String strUnknownArtist = "";
	public String strAmplifiedTag = "";
	public String strID3Comment = "";

	/**
	 * Number of output bytes after which processing stops early; 0 means no limit. Previews set it
	 * to at most 200,000.
	 */
	public int outputLimit = 0;
	
	private boolean stop = false;

	private int kbps = 128;
	
	private long start = 0;
	
	private boolean quick = false;
	
	public AmplifierListener listener = null;
    	    
	
    public Amplifier(String infile, String outfile, float scale, int bitrate, boolean quickMode) {
    	mScale = scale;
    	inF = infile;
    	outF = outfile;
    	kbps = bitrate;
    	quick = quickMode;
    }
        
	@Override
	protected Void doInBackground(String... params) {
		// The sample rate stays 0 if the input header cannot be read, and that 0 is still passed
		// to initConv.
		int sr = 0;
		try {
			AudioFile af = AudioFileIO.read(new File(inF));
			sr = af.getAudioHeader().getSampleRateAsNumber();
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
		}
 
    	start = System.currentTimeMillis();

    	initConv(inF, outF, mScale, kbps, sr, quick?1:0);

    	while (procChunk()>0) {

    		publishProgress(getProcPos());

    		// The limit is checked only after a whole chunk, so the output can run past
    		// outputLimit. A limit break does not set stop, so a preview is still tagged and kept.
    		if (stop || (outputLimit > 0 && getWritePos() >= outputLimit))
    			break;
    	}

    	if (!stop)	{
    		FlurryAgent.logEvent("File finished");

        	// Defaults used when the input has no tag: the file name as title, the localized
        	// unknown-artist text, and "?:??" as length.
        	TagReader.FileInfo fi = new TagReader.FileInfo();    	
        	File f2 = new File(inF);
        	fi.title = f2.getName();
        	fi.artist = strUnknownArtist;
        	fi.length = "?:??";

        	try {
				AudioFile af = AudioFileIO.read(f2);

				int secs = af.getAudioHeader().getTrackLength();
				// For example, 245 seconds gives "4:05" and 3725 seconds gives "1:02:05".
				if (secs < 3600)
					fi.length = String.format("%d:%02d", secs/60, secs%60);
				else
					fi.length = String.format("%d:%02d:%02d", secs/3600, secs/60%60, secs%60);
				
				Tag t = af.getTag();
				if (t != null) {
					// A present tag replaces the file-name and unknown-artist defaults, unless its
					// value is empty.
					String title = t.getFirst(FieldKey.TITLE);
					String artist = t.getFirst(FieldKey.ARTIST);
					if (title.length() > 0)
						fi.title = title;
					if (artist.length() > 0)
						fi.artist = artist;
				}
				else
					t = new ID3v23Tag();
				
				
				// The tag read from the input, or a new ID3v2.3 tag, gets the amplified suffix on
				// its title and is written onto the output file.
				t.setField(FieldKey.TITLE, fi.title + " " + strAmplifiedTag);
				t.setField(FieldKey.ARTIST, fi.artist);
	    		t.setField(FieldKey.COMMENT, strID3Comment);
	    		
	    		af = AudioFileIO.read(new File(outF));
	    		af.setTag(t);
	    		
	    		try {
					// Commit failures, Errors included, are dropped, so the amplified audio stays
					// in place untagged.
					af.commit();
				} catch (Error e) {} catch (Exception e) {}
				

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
			}
    	}
    	else {
    		FlurryAgent.logEvent("File aborted");
    		File fout = new File(outF);
    		fout.delete();
    	}

    	
    	// stop is cleared and native cleanUp runs after every run, whether it finished or was
    	// stopped.
    	stop = false;
    	cleanUp();
		Log.i("ringamp", String.format("Amplification done in %dms",System.currentTimeMillis() - start));
		return null;
	}

    
    protected void onPostExecute(Void result) 
    {
    	super.onPostExecute(result);
    	if (listener != null)
    		listener.done();
    }
    
    /**
     * Runs on the main thread for each published position; a false return from the listener makes
     * the loop stop.
     */
    protected void onProgressUpdate(Integer... values) 
    {
    	super.onProgressUpdate(values);
    	
    	if (listener != null)
    		stop = ! listener.byteProgress(values[0]);
    }
	

	
	
	private native int procChunk();	
	private native void initConv(String infile, String outfile, float scale, int kbps, int sampleRate, int quick);	
	public native int looksLikeMP3(String filename);
	private native int getProcPos();
	private native int getWritePos();
	private native void cleanUp();
	
	/** Callback interface */
	
	public static interface AmplifierListener {
		abstract void done();    		
		abstract boolean byteProgress(int bytes);
	}

}
