/*
 * Runs MP3 amplification as an Android service that is started with a list of input paths, a
 * single preview path or a stop flag. A queue is processed one file at a time. procNext picks the
 * output folder and calls procFile, and the Amplifier completion callback there either advances
 * the shared current index and calls procNext again, or calls endProcess once the queue is used up
 * or stopped. The fields queue, current, processing and doStop are shared between start intents,
 * clients bound through AmpBinder and these callbacks. Progress appears as an ongoing foreground
 * notification, and a summary notification follows when the run ends.
 */
package com.garralio.mp3amplifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class AmpService extends Service {
		
    /**
     * Put in front of the input's file name to build the output name, so "song.mp3" becomes
     * "[AMPED] song.mp3" in the chosen output folder.
     */
    public static String AMPLIFIED_PREFIX = "[AMPED] ";
    
    public static final String EXTRA_INFILE = "EXTRA_INFILE";
    public static final String EXTRA_INPREVIEW = "EXTRA_INPREVIEW";
    public static final String EXTRA_SCALE = "EXTRA_SCALE";
    public static final String EXTRA_QUICK = "EXTRA_QUICK";
    public static final String EXTRA_RINGTONE = "EXTRA_RINGTONE";    
    
    /**
     * Input paths of the current run, with current indexing into it. current is -1 when idle and
     * is reset to -1 by endProcess after the summary has read it.
     */
    public String[] queue;
    /**
     * Input path whose amplified output becomes the default ringtone once it is scanned; it is
     * matched against queue entries by exact string equality.
     */
    public String ringtone = "";
    public int current = -1;
    public int currentLength = 0;
    public float scale = 1;
    /**
     * Last percentage shown in the notification, so byteProgress redraws only when the
     * whole-number percentage changes.
     */
    public int lastPerc = 0;
    
    public boolean processing = false;
    /**
     * Set by a stop intent or by setStop. The Amplifier sees it through byteProgress's return
     * value, and the completion callback then deletes the partial output and ends the run.
     */
    public boolean doStop = false;
    
    /**
     * Id of the ongoing progress notification. The summary uses FINAL_NOTIFICATION instead, so
     * stopForeground(true) does not remove the summary.
     */
    private static int NOTIFICATION = 1234;
    public static int FINAL_NOTIFICATION = 12345;
    private Notification progressNoti = null;
    private RemoteViews contentView;
    
    public AmpListener listener = null;
    public PreviewAmpListener prelistener = null;
    File previewFile;
    
    private final IBinder mBinder = new AmpBinder();
    
    /**
     * Handed to bound clients so they can reach the service instance directly and set listeners or
     * the stop flag.
     */
    public class AmpBinder extends Binder {
    	AmpService getService() {
    		// Return this instance so clients can call public methods
    		return AmpService.this;
    	}
	}
    
    /**
     * Callbacks to a bound client. start and done get the queue index of the file concerned, and
     * done gets doStop as its cancelled flag; byteProgress gets the byte position the Amplifier
     * has processed.
     */
    public static interface AmpListener {
    	public void done(int index, boolean cancelled);    		
    	public void start(int index);    		
    	public void byteProgress(int index);
    }
    
    public static interface PreviewAmpListener {
    	public void done(String filename);    		
    }
       
    public void setListener(AmpListener list) {
    	listener = list;
    }
    
	@Override
	public void onCreate() {
		
	}
	
	
	
	/**
	 * A non-null intent selects one action in priority order: a queue of files, a preview of one
	 * file, or a stop request. It returns START_STICKY unless the intent was a stop request or was
	 * null, in which case it returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int flag = START_NOT_STICKY;

		if (intent != null) {
			flag = START_STICKY;
			String[] tmpqueue = intent.getStringArrayExtra(EXTRA_INFILE);
			scale = intent.getFloatExtra(EXTRA_SCALE, 1);
			boolean quick = intent.getBooleanExtra(EXTRA_QUICK, false);
			ringtone = intent.getStringExtra(EXTRA_RINGTONE);
			if (ringtone == null)
				ringtone = "";
			String preview = intent.getStringExtra(EXTRA_INPREVIEW);
			boolean stopnow = intent.getBooleanExtra("stop", false);
			
			if (tmpqueue != null) {
				// A new queue replaces any earlier one and restarts at index 0; the scale and
				// quick mode given here apply to every file in it.
				queue = tmpqueue;
				current = 0;
				procNext(quick);
		        flag = START_STICKY;			
			}
			else if (preview != null) {
				getCacheDir();
				// Each preview overwrites one fixed file in the external cache folder, and
				// onDestroy deletes it.
				previewFile = new File(getExternalCacheDir() + File.separator+ "MP3amplifierpreview.mp3");
				// The limit is the smaller of 200,000 bytes and the size of the input, so the
				// preview is an excerpt.
				int limit = 200000;
				long size = new File(preview).length();
				if (size < limit)
					limit = (int)size;
				makePreview(preview, previewFile.getAbsolutePath(), scale, limit, quick);
			}
			else if (stopnow) {
				// Only raises the flag. A running Amplifier sees it at its next progress update,
				// and the done callback then finishes the run.
				doStop  = true;
				flag = START_NOT_STICKY;				
			}
		}
		return flag;
	}	
	
	public void setStop() {
		doStop  = true;
	}

	public boolean isProcessing() {
		return processing;
	}


    /**
     * Marks the run as processing, works out the output path for queue[current] and passes it to
     * procFile. With the "same_folder" preference the output goes next to the input. Otherwise it
     * goes into the public Music folder, or into the external storage root if that folder is
     * missing and cannot be created.
     */
    private void procNext(boolean quick) {

		processing = true;

		File f = new File(queue[current]);

    	File out;
    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("same_folder", false))
    		out = new File(f.getParent());
    	else {
    		out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);    		
    		if (! out.exists()) {
    			if (! out.mkdirs())
    				out = Environment.getExternalStorageDirectory();
    		}
    	}
    	
		currentLength  = (int)f.length();
		String outfilename = out.getAbsolutePath() + File.separator+ AMPLIFIED_PREFIX + f.getName();

		// The listener is told before the file starts, so it can show index current as in
		// progress.
		if (listener != null)
			listener.start(current);

		procFile(queue[current], outfilename, scale, quick);
		
 
    	
    }


	/**
	 * Only the preview output is removed here; outputs of queued files are kept.
	 */
	@Override
	public void onDestroy() {
		if (previewFile != null)
			previewFile.delete();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    /**
     * Builds the ongoing notification and sets up an Amplifier that uses the "quality" preference
     * as its bitrate (default "128") and localized tag strings. If the input passes looksLikeMP3
     * the Amplifier runs asynchronously. A rejected file is reported in a toast and skipped, and
     * the queue moves on at once without an Amplifier.
     */
    public void procFile(String in, final String out, float scale, final boolean quick) {
        
    	final File f = new File(in);
    	
		CharSequence text = getResources().getString(R.string.amplifying) + " " + f.getName();
		
		contentView = new RemoteViews(getPackageName(), R.layout.notification);
		contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.txtTitle, getResources().getString(R.string.amplifying_file));
		contentView.setProgressBar(R.id.progressbar,  100, 0, false);

		progressNoti = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
        // The PendingIntent to launch our activity if the user selects this notification
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, AmpActivity.class), 0);
        progressNoti.setLatestEventInfo(this, getResources().getString(R.string.amplifying_file),
        		f.getName(), contentIntent);
    	progressNoti.flags |= Notification.FLAG_ONGOING_EVENT;
    	progressNoti.flags |= Notification.FLAG_NO_CLEAR;
        
    	contentView.setTextViewText(R.id.txtSubTitle, f.getName());
    	contentView.setProgressBar(R.id.progressbar,  100, 0, false);
    	
    	progressNoti.contentIntent = contentIntent;
    	
        // The quality preference is stored as a string and parsed to an integer bitrate here.
        Amplifier amp = new Amplifier(in, out, scale, Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("quality", "128")), quick);
        amp.strAmplifiedTag = getResources().getString(R.string.amplified_tag);
        amp.strID3Comment = getResources().getString(R.string.id3_comment);
        amp.strUnknownArtist = getResources().getString(R.string.unknown_artist);
        

        if (amp.looksLikeMP3(in) !=0) {

	        // Runs after the Amplifier finishes or stops. It drops the foreground notification,
	        // then media-scans the output, or deletes it if stopped. After that it tells the
	        // listener and either starts the next file or ends the run.
	        amp.listener = new Amplifier.AmplifierListener() {
	    		public void done() {
	    	    	stopForeground(true);
	    			
	    			if (!doStop) {
	    				MediaScannerConnection.OnScanCompletedListener oscl = null;
	    				final Toast t = Toast.makeText(AmpService.this, R.string.ringtone_changed, Toast.LENGTH_SHORT);
	    				// If the path of the file just finished equals the ringtone path, the URI
	    				// from the scan becomes the default ringtone and a toast confirms it. A
	    				// rejected URI only prints its stack trace.
	    				if (queue !=null && queue[current].equals(ringtone)) {
	    					oscl = new OnScanCompletedListener() {
		    					
		    		    		public void onScanCompleted(String path, Uri uri) {
		    		    			try {
		    		    				RingtoneManager.setActualDefaultRingtoneUri(AmpService.this, RingtoneManager.TYPE_RINGTONE, uri);
		    		    				t.show();
		    		    			}
		    		    			catch (IllegalArgumentException e) {
		    		    				e.printStackTrace();
		    		    			}
		    		    		}
		    				};
	    				}
	    				MediaScannerConnection.scanFile(AmpService.this, new String[] {out}, new String[1], oscl);
	    				
	    			}
	    			else {
	    				FlurryAgent.logEvent("File aborted");
	    				File fout = new File(out);
	    				fout.delete();
	    			}
	    				
	    			// processing turns false before listener.done when this was the last file or a
	    			// stop, so a client that checks isProcessing in that callback sees the run as
	    			// over.
	    			if (doStop || current == queue.length-1)
	    				processing = false;

	    			
	    			if (listener != null)
	    				listener.done(current, doStop);
	    			
	    			// The increment runs only when not stopped. After a stop, current still
	    			// indexes the aborted file, which endProcess uses as the count of files before
	    			// it; for example, stopping during the third file leaves current at 2.
	    			if (!doStop && ++current < queue.length)
	    				procNext(quick);
	    			else
	    				endProcess(out);
	    		}
	    		
	    		// Called for each processed chunk, and returns false once doStop is set so the
	    		// Amplifier stops. The percentage is the byte position over the input size, e.g.
	    		// 50,000 of 200,000 gives 25. A repeated percentage returns early without touching
	    		// the notification.
	    		public boolean byteProgress(int bytes) {
	    			
	    			int perc = (int) (bytes*100.0f/f.length());
	    	    	if (perc == lastPerc)
	    	    		return ! doStop;
	    			
	    			lastPerc = perc;
	    			
	    	        String ns = Context.NOTIFICATION_SERVICE;
	    	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	    	        // The PendingIntent to launch our activity if the user selects this notification
	    	        final Intent notificationIntent = new Intent(AmpService.this, AmpActivity.class);
	    	        
	    	        final PendingIntent contentIntent = PendingIntent.getActivity(AmpService.this, 0,
	    	                notificationIntent, 0);
	    	        
	    	        String shname = f.getName();
	    	        // Names longer than 20 characters are cut, so a 25-character name shows its
	    	        // first 20 characters followed by "...".
	    	        if (shname.length() > 20)
	    	        	shname = shname.substring(0, 20) + "...";
	    	        
	    			progressNoti.setLatestEventInfo(AmpService.this, getResources().getString(R.string.amplifying_file),
	    					getResources().getString(R.string.amplifying) + " " +
	    					shname + " - " + String.format("%d%%", perc), contentIntent);
	    			
	    			
	    			mNotificationManager.notify(NOTIFICATION, progressNoti);	   		
	    			
	    			
	    			if (listener != null)
	    				listener.byteProgress(bytes);
	    			
	    			return ! doStop;
	    		}
	    	};
	    	
	    	// The service enters the foreground with the same id that progress updates later
	    	// re-post, before the task starts.
	    	startForeground(NOTIFICATION, progressNoti);
	        amp.execute(in, out);
        }
        else {
        	FlurryAgent.logEvent("NON-MP3 detected");
			Toast.makeText(this, String.format(getResources().getString(R.string.mp3_verify_error), in), Toast.LENGTH_LONG).show();
			// Skipping mirrors the done callback: processing ends on the last entry, and the next
			// file starts without waiting.
			if (current == queue.length-1)
				processing = false;

			if (listener != null)
				listener.done(current, doStop);
			
			if (++current < queue.length)
				procNext(quick);
			else
				endProcess(null);
        }

	}


	/**
	 * Clears the run state, posts a summary notification and resets current and doStop for the
	 * next run. The message uses current as the file count: it equals the queue length after a
	 * full run and the aborted index after a stop, and a stop at index 0 reports that no files
	 * were processed.
	 */
	private void endProcess(String out) {
		processing = false;
		queue = null;
		ringtone = "";
		
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        String title = getResources().getString(R.string.amplification_complete);
        String msg = String.format(getResources().getString(R.string.files_processed), current);
        
        if (doStop) {
        	title = getResources().getString(R.string.amplification_aborted);
        	if (current == 0)
        		msg = getResources().getString(R.string.no_files_processed);
        }


        Notification noti = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        Intent notificationIntent;
        // A tap plays the last output only after a run that ended normally with an output. It
        // opens AmpActivity instead after a stop, or when the last file was a skipped non-MP3 and
        // out is null.
        if (current == 0 || doStop || out == null)
        	notificationIntent = new Intent(this, AmpActivity.class);
        else {
        	notificationIntent = new Intent(Intent.ACTION_VIEW);
        	Uri uri = Uri.parse("file://" + out);
            notificationIntent.setDataAndType( uri, "audio/mp3");
        }
        
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        noti.setLatestEventInfo(this, title, msg, contentIntent);
        mNotificationManager.notify(FINAL_NOTIFICATION, noti);

        current = -1;
        doStop = false;
	}
    
    /**
     * Previews always use bitrate 128 whatever the preference, and stop after limit output bytes.
     * prelistener receives the output path, or null if the input is rejected. The progress
     * callback always returns true, so doStop does not cut a preview short.
     */
    public void makePreview(String in, final String out, float scale, final int limit, boolean quick) {

        Amplifier amp = new Amplifier(in, out, scale, 128, quick);
        if (amp.looksLikeMP3(in) != 0) {
        
	        FlurryAgent.logEvent("Making preview");
	        amp.outputLimit = limit;
	        amp.listener = new Amplifier.AmplifierListener() {
	    		public void done() {
	    			
	    			if (prelistener != null)
	    				prelistener.done(out);

	    			stopForeground(true);

	    		}
	    		
	    		public boolean byteProgress(int bytes) {
	    			return true;
	    		}
	    	};
	    	
	        amp.execute(in, out);
        }
		else {
        	FlurryAgent.logEvent("NOT Making preview");

			Toast.makeText(this, String.format(getResources().getString(R.string.mp3_verify_error), in), Toast.LENGTH_LONG).show();

			if (prelistener != null)
				prelistener.done(null);
		}
    }
}
