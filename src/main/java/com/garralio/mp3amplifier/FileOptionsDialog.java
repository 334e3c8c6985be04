/*
 * Shows the options for one audio file passed in through intent extras: play the file itself,
 * request and play an amplified preview, remove the file from the caller's list, or mark it as the
 * ringtone. Preview requests go to AmpService through startService with the file, scale and quick
 * flag. The result comes back through the listener installed once the activity's binding from
 * onCreate connects. One MediaPlayer serves both kinds of playback, and each new playback releases
 * the old player first. Remove and the ringtone checkbox both return their choice through
 * setResult with RESULT_CANCELED plus an extra, then unbind, stop playback and finish.
 */
package com.garralio.mp3amplifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Random;

public class FileOptionsDialog extends SherlockActivity {
	MediaPlayer mPlayer;

	/**
	 * Read from the intent in onCreate and forwarded unchanged to the service as EXTRA_SCALE.
	 */
	float scale = 1.0f;
	/**
	 * The caller's current ringtone path: the checkbox starts checked only when it equals file,
	 * and a non-empty value makes choosing this file show the discarded toast.
	 */
	String ringtone = "";
	String file = "";
	/**
	 * Set only by the service callback; playPreview reads it.
	 */
	String preview = "";
	String artist = "";
	String title = "";
	boolean quick = false;
	
	int admode = 0;
	
	/**
	 * Once true, Preview clicks replay the stored file instead of starting the service again.
	 */
	boolean previewgenerated = false;

	/**
	 * Holds bindService's return value, so doUnbindService unbinds only a connection that was
	 * made, and a second call does nothing.
	 */
	private boolean mIsBound = false;
	private AmpService mBoundService;

	private int lastProg = -1;

	/**
	 * On connect it registers a preview listener. Only a non-null path marks the preview as
	 * generated, so later clicks replay that file without asking the service again. A null path
	 * hides the spinner and gives both buttons back, so Preview can be tried again.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the binder to be AmpService's AmpBinder; the service reference is
			// needed to install the listener below.
			mBoundService = ((AmpService.AmpBinder) service).getService();

			// Replaces any listener the service held; onDestroy sets it back to null.
			mBoundService.prelistener = new AmpService.PreviewAmpListener() {
				@Override
				public void done(String prev) {
					findViewById(R.id.progress).setVisibility(View.INVISIBLE);
					if (prev != null) {
						preview = prev;
						previewgenerated = true;
						playPreview();
					} else {
						findViewById(R.id.preview_button).setEnabled(true);
						findViewById(R.id.play_button).setEnabled(true);
					}
				}
			};
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is dropped; the listener stays set on the service.
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileoptions);

		// The launching intent must carry extras, since getExtras() is used directly for every
		// value.
		file = getIntent().getExtras().getString("file");
		scale = getIntent().getExtras().getFloat("scale");

		ringtone = getIntent().getExtras().getString("ringtone");

		artist = getIntent().getExtras().getString("artist");
		title = getIntent().getExtras().getString("title");

		quick = getIntent().getExtras().getBoolean("quick");
		
		Random rg = new Random();
		// nextInt(4) yields 0 to 3, so admode ends up between 1 and 4.
		admode = rg.nextInt(4)+1;
		
		// finish() only schedules closing, so the rest of onCreate still runs.
		if (file == null)
			finish();

		findViewById(R.id.preview_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled together so no second request starts mid-preview.
				// playPreview, its completion listener, the stop buttons or the service's failure
				// callback enable them again.
				findViewById(R.id.preview_button).setEnabled(false);
				findViewById(R.id.play_button).setEnabled(false);

				// A stored preview is replayed directly. Otherwise the spinner is shown and an
				// EXTRA_INPREVIEW request starts the service, with the result arriving in the
				// listener's done().
				if (previewgenerated)
					playPreview();
				else {
					findViewById(R.id.progress).setVisibility(View.VISIBLE);

					Intent i = new Intent(FileOptionsDialog.this, AmpService.class);
					i.putExtra(AmpService.EXTRA_INPREVIEW, file);
					i.putExtra(AmpService.EXTRA_SCALE, scale);
					i.putExtra(AmpService.EXTRA_QUICK, quick);

					startService(i);
				}
				
				FlurryAgent.logEvent("PlayPreview");
			}
		});

		findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preview stays disabled while the original plays, and Play is swapped for Stop
				// rather than disabled.
				findViewById(R.id.preview_button).setEnabled(false);

				findViewById(R.id.play_button).setVisibility(View.GONE);
				findViewById(R.id.stop_button).setVisibility(View.VISIBLE);

				File f = new File(file);
				
				FlurryAgent.logEvent("PlayOriginal");				
				// f is never null after new File, so canRead() is the real guard; when it fails
				// nothing plays and Stop stays shown until pressed.
				if (f != null && f.canRead()) {
					// The shared player may still hold a preview or earlier playback, so it is
					// released before a new one is created.
					if (mPlayer != null)
						mPlayer.release();
					// MediaPlayer.create returns null when the file cannot be prepared, which
					// leads to the verify-error toast naming the file.
					mPlayer = MediaPlayer.create(FileOptionsDialog.this, Uri.fromFile(f));
					if (mPlayer != null) {
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Completion restores the idle layout: both start buttons visible
								// and enabled, both stop buttons hidden.
								findViewById(R.id.preview_button).setVisibility(View.VISIBLE);
								findViewById(R.id.play_button).setVisibility(View.VISIBLE);
								findViewById(R.id.stop_preview_button).setVisibility(View.GONE);
								findViewById(R.id.stop_button).setVisibility(View.GONE);
								
								findViewById(R.id.preview_button).setEnabled(true);
								findViewById(R.id.play_button).setEnabled(true);
							}
						});
						mPlayer.start();
					} else {
						Toast.makeText(FileOptionsDialog.this, String.format(getResources().getString(R.string.mp3_verify_error), f.getName()),
						    Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stop() keeps the player allocated; it is released on the next playback or in
				// onDestroy.
				if (mPlayer != null)
					mPlayer.stop();

				findViewById(R.id.preview_button).setVisibility(View.VISIBLE);
				findViewById(R.id.play_button).setVisibility(View.VISIBLE);
				findViewById(R.id.stop_preview_button).setVisibility(View.GONE);
				findViewById(R.id.stop_button).setVisibility(View.GONE);

				findViewById(R.id.preview_button).setEnabled(true);
				findViewById(R.id.play_button).setEnabled(true);
				
				FlurryAgent.logEvent("StopOriginal");
			}
		});

		// Same reset as the Stop button; only the logged event name differs.
		findViewById(R.id.stop_preview_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null)
					mPlayer.stop();

				findViewById(R.id.preview_button).setVisibility(View.VISIBLE);
				findViewById(R.id.play_button).setVisibility(View.VISIBLE);
				findViewById(R.id.stop_preview_button).setVisibility(View.GONE);
				findViewById(R.id.stop_button).setVisibility(View.GONE);

				findViewById(R.id.preview_button).setEnabled(true);
				findViewById(R.id.play_button).setEnabled(true);
				
				FlurryAgent.logEvent("StopPreview");
			}
		});

		findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller gets the path under "remove" with RESULT_CANCELED as the code, so it
				// must read the extra rather than rely on the code.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("remove", file);
				setResult(RESULT_CANCELED, resultIntent);

				// Unbinding here leaves mIsBound false, so the unbind in onDestroy is skipped.
				doUnbindService();

				if (mPlayer != null)
					mPlayer.stop();

				finish();
				FlurryAgent.logEvent("Remove");
			}
		});

		CheckBox cb = (CheckBox) findViewById(R.id.set_ringtone);
		
		// To hide SetRingtone checkbox if phone feature is not supported
		if (!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
			cb.setVisibility(View.GONE);
			cb = null;
		}

		
		if (cb != null) {
			// The checked state is set before the listener is attached, so it does not trigger the
			// result path.
			cb.setChecked(ringtone.equals(file));

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Intent resultIntent = new Intent();
					// Checking returns this file as the new ringtone, and unchecking returns an
					// empty string; either change closes the dialog at once.
					if (isChecked) {
						resultIntent.putExtra("ringtone", file);
						if (ringtone.length() > 0)
							Toast.makeText(FileOptionsDialog.this, R.string.ringtone_discarded, Toast.LENGTH_SHORT).show();
					} else {
						resultIntent.putExtra("ringtone", "");
					}
					setResult(RESULT_CANCELED, resultIntent);

					doUnbindService();

					if (mPlayer != null)
						mPlayer.stop();

					finish();
				}
			});
		}
		
		// BIND_AUTO_CREATE creates the service if needed; the preview listener is installed only
		// when onServiceConnected runs.
		doBindService();

	}

	/**
	 * Plays the preview file on the shared player, swapping Preview for Stop Preview. Preview is
	 * enabled but hidden, so it shows up ready when completion or a failed create makes it
	 * visible. Play stays disabled until then.
	 */
	void playPreview() {
		File f = new File(preview);
		if (f != null && f.canRead()) {
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = MediaPlayer.create(FileOptionsDialog.this, Uri.fromFile(f));
			if (mPlayer != null) {
				findViewById(R.id.preview_button).setEnabled(true);
				findViewById(R.id.preview_button).setVisibility(View.GONE);
				findViewById(R.id.stop_preview_button).setVisibility(View.VISIBLE);
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						findViewById(R.id.preview_button).setVisibility(View.VISIBLE);
						findViewById(R.id.stop_preview_button).setVisibility(View.GONE);

						findViewById(R.id.play_button).setEnabled(true);
					}
				});
				mPlayer.start();
			} else {
				findViewById(R.id.preview_button).setVisibility(View.VISIBLE);
				findViewById(R.id.stop_preview_button).setVisibility(View.GONE);

				findViewById(R.id.play_button).setEnabled(true);
			}
		}
	}

	void doBindService() {
		mIsBound = bindService(new Intent(this, AmpService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The listener is cleared before unbinding so the service keeps no reference to this
		// destroyed activity's views.
		if (mBoundService!=null)
			mBoundService.prelistener = null;
		doUnbindService();
		if (mPlayer != null)
			mPlayer.release();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back stops playback on key release, before the default handling closes the activity; the
		// player is still released in onDestroy.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			if (mPlayer != null)
				mPlayer.stop();

		return super.onKeyUp(keyCode, event);
	}
}
