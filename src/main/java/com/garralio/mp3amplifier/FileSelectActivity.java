/*
 * Lets the user pick MP3 files from external storage and hands their absolute paths back to the
 * calling activity as the "files" extra. Building the options menu starts a background
 * FileScanner. The scanner either queries the media store for music or walks one chosen folder,
 * and its listener fills the checkbox list on the UI thread. The shared lists are files (every
 * scanned path), filteredList (the search result) and selected (checked paths), and list rows read
 * and change selected directly. Menu items and the search box stay disabled while a scan runs, and
 * both lists survive recreation through the saved state.
 */
package com.garralio.mp3amplifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;

public class FileSelectActivity extends SherlockActivity {

	/**
	 * Paths from the latest scan, in scan order; the search filter and "select all" read it, and
	 * it is replaced whole when a scan finishes.
	 */
	LinkedList<String> files = new LinkedList<String>();
	/**
	 * Absolute paths of checked rows, kept apart from the adapter so checks persist across row
	 * recycling, filtering and recreation; "select all" replaces the list object rather than
	 * mutating it.
	 */
	LinkedList<String> selected = new LinkedList<String>();
	LayoutInflater mInflater;

	/**
	 * Used only to strip the storage root from row labels.
	 */
	File exFolder = Environment.getExternalStorageDirectory();

	/**
	 * Held in fields because doFileScan and its listener enable and disable them, so they must
	 * exist before any scan starts.
	 */
	MenuItem ok = null;
	MenuItem folder = null;
	MenuItem all = null;
	MenuItem none = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the window, or it is not applied.
		boolean holoTheme = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("holo", false);
		if (!holoTheme)
			setTheme(R.style.Theme_Styled);

		super.onCreate(savedInstanceState);

		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"holo", false))
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.rgb(0xff, 0x88, 0x00)));

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.fileselect);
		findViewById(R.id.searchText).setEnabled(false);
		setTitle(R.string.addfile);

		// The lists start empty here, so restoring them cannot duplicate entries;
		// onRestoreInstanceState later clears and fills them again from the same bundle.
		if (savedInstanceState != null) {
			for (String s : savedInstanceState.getStringArray("files"))
				files.add(s);
			for (String s : savedInstanceState.getStringArray("selected"))
				selected.add(s);
			if (files.size() > 0) {
				String[] s = new String[files.size()];
				files.toArray(s);
				ListView lv = (ListView) findViewById(R.id.fileList);
				setupList(lv, s);
			}

		}

		EditText et = (EditText) findViewById(R.id.searchText);
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Matching is a case-insensitive substring test over the full path, so "music"
				// keeps "/sdcard/Music/a.mp3", and an empty query keeps every file while still
				// leaving filteredList non-null.
				synchronized (files) {
					filteredList = new LinkedList<String>();
					String ss = s.toString().toLowerCase();
					for (String f : files) {
						if (f.toLowerCase().contains(ss)) {
							filteredList.add(f);
						}
					}

					String[] tmp = new String[filteredList.size()];
					filteredList.toArray(tmp);
					ListView lv = (ListView) findViewById(R.id.fileList);
					synchronized (lv) {
						setupList(lv, tmp);
					}
				}

			}
		});

	}

	/**
	 * Builds a fresh adapter over a fixed array, so any change to the shown set means calling this
	 * again with a new array.
	 */
	private void setupList(ListView lv, final String[] items) {
		ArrayAdapter<String> ada = new ArrayAdapter<String>(this,
				R.layout.fileselectitem, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;

				// A recycled row keeps its old checkbox listener until it is replaced below.
				if (null == convertView) {
					row = mInflater.inflate(R.layout.fileselectitem, null);
				} else {
					row = convertView;
				}

				CheckBox tv = (CheckBox) row.findViewById(R.id.checkBox);
				final int pos = position;
				if (tv != null) {
					// Only the storage-root prefix is removed from the label: with a root of
					// /sdcard, "/sdcard/Music/a.mp3" shows as "Music/a.mp3". The checked state is
					// still keyed by the full path.
					tv.setText(items[position].replace(
							exFolder.getAbsolutePath() + File.separator, ""));
					// The listener for this position must be attached before setChecked below;
					// otherwise the recycled row's previous listener would fire and add or remove
					// the previous row's path.
					tv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							synchronized (selected) {
								if (isChecked && !selected.contains(items[pos])) {
									selected.add(items[pos]);
								} else if (!isChecked && selected.contains(items[pos])) {
									selected.remove(items[pos]);
								}
							}
						}
					});
					// This setChecked goes through the new listener, but the state it sets already
					// matches selected, so it adds or removes nothing.
					tv.setChecked(selected.contains(items[position]));
				}

				return (row);
			}
		};
		lv.setAdapter(ada);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	/**
	 * Creates the four actions and then starts the default scan, because doFileScan disables these
	 * same items and cannot run before they exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ok = menu.add(R.string.addfileshort).setIcon(R.drawable.ic_ok);
		ok.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// With nothing checked, the activity just closes without setting a result.
				if (selected.size() > 0) {
					Intent resultIntent = new Intent();
					// at most 500 files are handed back
					int limit = 500;
					// The first 500 entries of selected are returned in check order; with 3
					// checked files, limit becomes 3.
					if (limit > selected.size())
						limit = selected.size();
					String[] s = new String[limit];
					for (int i = 0; i < limit; i++)
						s[i] = selected.get(i);
					resultIntent.putExtra("files", s);
					setResult(RESULT_CANCELED, resultIntent);
				}
				finish();
				return true;
			}
		});
		ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		folder = menu.add(R.string.select_folder);
		folder.setIcon(R.drawable.ic_folder);
		folder.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				FlurryAgent.logEvent("Select folder");
				// Only top-level, non-hidden directories of external storage are offered; files
				// and dot-folders are excluded by the filter.
				File f = Environment.getExternalStorageDirectory();
				FileFilter ff = new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						if (pathname == null)
							return false;
						if (pathname.isDirectory()
								&& !pathname.getName().startsWith(".")) {
							return true;
						}
						return false;
					}
				};
				File[] items = f.listFiles(ff);
				if (items != null && items.length > 0) {
					CharSequence[] cs = new CharSequence[items.length];
					int cnt = 0;
					for (File fil : items) {
						cs[cnt++] = fil.getName();
					}
					// Names are sorted, and the dialog index is mapped back through cs1, which is
					// the same sorted array.
					Arrays.sort(cs);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FileSelectActivity.this);
					builder.setTitle(R.string.select_folder);
					final CharSequence[] cs1 = cs;
					builder.setItems(cs, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Picking a folder discards the previous results and all checks before
							// the new scan of that single folder starts.
							if (files != null)
								files.clear();
							if (selected != null)
								selected.clear();
							ListView lv = (ListView) findViewById(R.id.fileList);
							lv.setAdapter(null);
							lv.invalidate();
							// The message view is shown again so scan progress appears while the
							// list is empty.
							doFileScan(Environment
									.getExternalStorageDirectory()
									+ File.separator + String.valueOf(cs1[item]));
							TextView tv = (TextView) findViewById(R.id.fileMsg);
							tv.setVisibility(ListView.VISIBLE);

						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast
							.makeText(FileSelectActivity.this,
									R.string.no_files_found,
									Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});
		folder.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		all = menu.add(R.string.checkall);
		all.setIcon(R.drawable.ic_select_all);
		all.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String[] s;
				// With a filter active, only the filtered items get selected, none when nothing
				// matches; otherwise every scanned file does.
				if (filteredList != null) {
					// The clone makes the selection independent of the filter list, so later
					// checks and unchecks do not change the filter result; invalidateViews then
					// redraws the rows from the new selection.
					selected = (LinkedList<String>) filteredList.clone();
					s = new String[filteredList.size()];
					filteredList.toArray(s);
				} else {
					selected = (LinkedList<String>) files.clone();
					s = new String[files.size()];
					files.toArray(s);
				}
				ListView lv = (ListView) findViewById(R.id.fileList);
				lv.invalidateViews();
				return true;
			}
		});
		all.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		none = menu.add(R.string.uncheckall);
		none.setIcon(R.drawable.ic_deselect_all);
		none.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// After clearing, only a redraw is needed, because every row reads its checked
				// state from selected.
				if (selected != null && selected.size() > 0) {
					selected.clear();
					if (files != null) {
						String[] s = new String[files.size()];
						files.toArray(s);
						ListView lv = (ListView) findViewById(R.id.fileList);
						lv.invalidateViews();
					}
				}
				return true;
			}
		});
		none.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		doFileScan(null);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs one scan, with null meaning the media store and otherwise the given folder path. The
	 * inputs stay locked until finished() runs, so a second scan cannot be started from the menu
	 * meanwhile.
	 */
	void doFileScan(String scanfolder) {
		FileScanner fsc = new FileScanner();
		ok.setEnabled(false);
		folder.setEnabled(false);
		all.setEnabled(false);
		none.setEnabled(false);
		EditText et = (EditText) findViewById(R.id.searchText);
		et.setEnabled(false);
		et.setInputType(InputType.TYPE_NULL);
		fsc.context = getApplicationContext();
		fsc.folderToScan = scanfolder;
		// Both callbacks run on the UI thread, since AsyncTask delivers them from onProgressUpdate
		// and onPostExecute.
		fsc.listener = new FileScanner.ScanListener() {

			@Override
			public void updateProgress(String f) {
				TextView tv = (TextView) findViewById(R.id.fileMsg);
				if (tv != null) {
					tv.setText(getResources().getText(R.string.scanning_folder)
							+ f);
				}
			}

			@Override
			public void finished(String[] res) {
				// files is replaced by a new list and the old filter dropped, so select all and a
				// filter typed later work on the fresh scan.
				files = new LinkedList<String>(Arrays.asList(res));
				filteredList = null;
				TextView tv = (TextView) findViewById(R.id.fileMsg);
				if (tv != null) {
					// Only a non-empty result replaces the message with the list; otherwise the
					// message stays visible and reports that no files were found.
					if (files.size() > 0) {
						synchronized (files) {
							String[] s = new String[files.size()];
							files.toArray(s);
							ListView lv = (ListView) findViewById(R.id.fileList);
							synchronized (lv) {
								setupList(lv, s);
							}
							tv.setVisibility(TextView.GONE);
						}

					} else
						tv.setText(R.string.no_files_found);
				}

				// Text input is restored with suggestions turned off, because onTextChanged
				// refilters on every edit.
				EditText et = (EditText) findViewById(R.id.searchText);
				et.setEnabled(true);
				et
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				ok.setEnabled(true);
				folder.setEnabled(true);
				all.setEnabled(true);
				none.setEnabled(true);

			}
		};
		fsc.execute((Void[]) null);
	}

	/**
	 * Static, so it holds no reference to the activity and reaches it only through context and
	 * listener. It collects paths in myFiles on the worker thread and passes them out as one array
	 * when it is done.
	 */
	private static class FileScanner extends
			AsyncTask<Void, String, String> {
		public String folderToScan = null;
		public Context context = null;

		private LinkedList<String> myFiles = new LinkedList<String>();

		static public interface ScanListener {
			void finished(String[] res);

			void updateProgress(String f);
		}

		public ScanListener listener = null;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Shows only the first value, which is a song name from the media store or a folder name
		 * from the walk.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			if (listener != null) {
				listener.updateProgress(values[0]);
			}
		}

		/**
		 * The listener gets a snapshot array, and the return value of doInBackground is ignored.
		 */
		@Override
		protected void onPostExecute(String result) {
			String[] res = new String[myFiles.size()];
			myFiles.toArray(res);
			if (listener != null) {
				listener.finished(res);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// A folder path takes priority over the media store; with both null, the task finishes
			// with an empty list.
			if (folderToScan != null) {
				searchFolder(new File(folderToScan));
			} else if (context != null) {
				Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Only rows flagged as music are read, and the ".mp3" suffix check below narrows
				// them further.
				String selection = MediaStore.Audio.Media.IS_MUSIC
						+ " != 0";
				try {
					try {
						Cursor cursor = context
								.getContentResolver().query(allsongsuri,
										new String[] { "*" }, selection, null,
										null);
						if (cursor != null) {
							if (!cursor.isClosed()) {
								if (cursor.moveToFirst()) {
									do {
										String song_name = cursor
												.getString(cursor
														.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
										String fullpath = cursor
												.getString(cursor
														.getColumnIndex(MediaStore.Audio.Media.DATA));
										// A row without a path is skipped, and the scan goes on.
										if (fullpath == null)
											continue;
										String tmp = fullpath.toLowerCase();

										// Any path containing the amplified prefix anywhere is
										// excluded, and the extension test ignores case, so
										// "A.MP3" is accepted.
										if (!fullpath
												.contains(AmpService.AMPLIFIED_PREFIX)
												&& tmp.endsWith(".mp3")) {
											synchronized (myFiles) {
												myFiles.add(fullpath);
											}
											// Progress is published on every 100th match, so 250
											// matches give two updates.
											if (myFiles.size() % 100 == 0)
												publishProgress(song_name);
										}
									} while (!cursor.isClosed()
											&& cursor.moveToNext());
								}
							}

							// An exception or error thrown by the query or loop is swallowed, and
							// onPostExecute still reports whatever myFiles holds at that point.
							if (!cursor.isClosed())
								cursor.close();
						}
					} catch (Exception mye) {
						;
					}
				} catch (Error e) {
				}
			}
			return null;
		}

		/**
		 * Depth-first walk that recurses into each subdirectory in turn and adds matching files
		 * under their full path.
		 */
		public void searchFolder(File f) {
			synchronized (f) {
				String[] list = f.list();
				if (list == null || list.length == 0)
					return;

				for (String s : list) {
					String tmp = s.toLowerCase();
					// These name tests ignore case, so cache, hidden and package-named entries are
					// skipped whether they are files or folders.
					if (tmp.startsWith(".") || tmp.endsWith("cache")
							|| tmp.startsWith("com.") || tmp.startsWith("picasa"))
						continue;
					// Unlike the media-store path, this prefix test is case-sensitive and only
					// checks the start of the name.
					if (s.startsWith(AmpService.AMPLIFIED_PREFIX))
						continue;
					if (tmp.endsWith(".mp3")) {
						Log.w("ringamp", "Adding file " + s);
						synchronized (myFiles) {
							myFiles.add(f.getAbsolutePath() + File.separator
									+ s);
						}
					} else {
						File nf = new File(f.getAbsolutePath()
								+ File.separator + s);
						// Only readable, non-hidden directories are entered, and each one is
						// reported as progress before descending.
						if (nf.isDirectory() && nf.canRead() && !nf.isHidden()) {
							Log.w("ringamp", "Scanning folder " + s);
							publishProgress(s);
							searchFolder(nf);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Clearing first avoids doubling entries already added from the same bundle in onCreate.
		files.clear();
		selected.clear();
		for (String s : savedInstanceState.getStringArray("files"))
			files.add(s);
		for (String s : savedInstanceState.getStringArray("selected"))
			selected.add(s);
		if (files.size() > 0) {
			String[] s = new String[files.size()];
			files.toArray(s);
			ListView lv = (ListView) findViewById(R.id.fileList);
			synchronized (lv) {
				setupList(lv, s);
			}
			EditText et = (EditText) findViewById(R.id.searchText);
			et.setEnabled(true);
		}
	}

	/**
	 * Both lists are saved as arrays, and they must stay under these keys because onCreate and
	 * onRestoreInstanceState read them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String[] s = new String[files.size()];
		int cnt = 0;
		for (String f : files)
			s[cnt++] = f;
		outState.putStringArray("files", s);
		s = new String[selected.size()];
		cnt = 0;
		for (String f : selected)
			s[cnt++] = f;
		outState.putStringArray("selected", s);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Null means no search has been typed since the last scan; "select all" then falls back to
	 * every file.
	 */
	LinkedList<String> filteredList = null;

}
