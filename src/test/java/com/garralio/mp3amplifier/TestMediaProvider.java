/*
 * Answers every query with the rows in the static rows array, under display-name and data columns,
 * whatever the uri, projection, selection or order; it reports audio/mpeg for any uri, and insert,
 * delete and update change nothing.
 */
package com.garralio.mp3amplifier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The host's media store: the rows a test gives, audio for every uri. */
public class TestMediaProvider extends ContentProvider {
	/**
	 * Shared by all instances and kept across tests; each row needs exactly two values, one per
	 * column.
	 */
	static String[][] rows = {};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA });
		for (String[] row : rows)
			c.addRow(row);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
