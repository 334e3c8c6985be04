package com.garralio.mp3amplifier;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's media scanner: keeps each scanned path's callback for the test to call. */
@Implements(MediaScannerConnection.class)
public class ScanShadow {
	static final Map<String, MediaScannerConnection.OnScanCompletedListener> scans = new HashMap<>();

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String p : paths)
			scans.put(p, callback);
	}
}
