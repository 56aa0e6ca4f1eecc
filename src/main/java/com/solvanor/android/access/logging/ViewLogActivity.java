/*
 * Shows one log file from the app's files/log folder and lets the user post or delete it. onCreate
 * reads the file name from the launching intent. It then starts either a LogViewTask, which reads
 * the tail of the file off the main thread and fills a scrolling TextView, or a LogPostTask, which
 * gathers the logs sharing the file's date part and hands them to LogMailer. Each task shows its
 * progress dialog in onPreExecute and removes it in onPostExecute. The horizontal posting dialog
 * is kept in a field so the progress callbacks can move its bar.
 */
package com.solvanor.android.access.logging;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanor.android.access.SkypeApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

public final class ViewLogActivity extends Activity implements LogProgressBarListener {
	/**
	 * Intent extra holding the bare log file name, which is resolved against the files/log folder
	 * and also used as the window title.
	 */
	public static final String EXTRA_FILE = "com.solvanor.android.lite.LogFile";
	/**
	 * When true, the activity posts the log at once and closes after posting instead of showing
	 * the log.
	 */
	public static final String EXTRA_POST = "com.solvanor.android.lite.LogPost";

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds a different progress
	 * dialog for each.
	 */
	private static final int DIALOG_POSTING_LOG = 1;
	private static final int DIALOG_LOADING = 2;
	
	private static final Log log = Log.getInstance(ViewLogActivity.class.getSimpleName());
	private static final String LOG_ENCODING = "UTF-8";
	
	private TextView textView;
	private ProgressDialog logPostDialog;
	
	/**
	 * Most recent task of each kind, kept so postLog and loadFile can check its status before
	 * starting another.
	 */
	private LogPostTask lastLogPost;
	private LogViewTask lastLogView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// Without a file name there is nothing to show, so the activity closes right away.
		if (!extras.containsKey(EXTRA_FILE)) {
			finish();
		} else {

			setTitle(extras.getString(EXTRA_FILE));
			ScrollView scrollView = new ScrollView(this);
			
			textView = new TextView(this);
			scrollView.addView(textView);
			
			setContentView(scrollView);
			
			if (extras.getBoolean(EXTRA_POST, false)) {
				// doFinish true makes LogPostTask close the activity once posting is done.
				postLog(getIntent().getExtras().getString(EXTRA_FILE), true);
			} else {
				loadFile(getIntent().getExtras().getString(EXTRA_FILE));
			}
		}
	}

	private void postLog(String filename, boolean doFinish) {
		if ( lastLogPost == null || lastLogPost.getStatus() == AsyncTask.Status.FINISHED) {
			log.debug("Posting log: " + filename);
			lastLogPost = new LogPostTask(filename, doFinish);
			lastLogPost.execute((Void[])null);
		}
	}
	
	/**
	 * Dialogs are built here on the first showDialog for an id. Since the tasks call removeDialog,
	 * each later show builds a fresh one, and logPostDialog is repointed at the newest posting
	 * dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_POSTING_LOG) {
			logPostDialog = new ProgressDialog(this);
			
			// Determinate with a horizontal bar so setMaxProgress and setCurrentProgress can show
			// real progress.
			logPostDialog.setIndeterminate(false);
			logPostDialog.setMessage("Posting log...");
			logPostDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			dialog = logPostDialog;
		} else if (id == DIALOG_LOADING) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading log...");
			
			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private final void loadFile(String filename) {
		if (lastLogView == null || lastLogView.getStatus() == AsyncTask.Status.FINISHED) {
			lastLogView = new LogViewTask(filename);
			log.debug("Loading log: " + filename);
			lastLogView.execute((Void[])null);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Menu item ids 1 and 2 also fix their order; posting from the menu passes doFinish false,
		// so the view stays open.
		menu.add(Menu.NONE, 1, 1, "Post").setIcon(android.R.drawable.ic_menu_upload).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				postLog(getIntent().getExtras().getString(EXTRA_FILE), false);
				return true;
			}
		});
		menu.add(Menu.NONE, 2, 2, "Delete").setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String filename = getIntent().getExtras().getString(EXTRA_FILE);
				// Same path that readFile uses, so the deleted file is the one on screen.
				String logFile = getFilesDir() + "/log/" + filename;
				File f = new File(logFile);
				if (f.delete()) {
					Toast.makeText(ViewLogActivity.this, filename + " was deleted successfully.", Toast.LENGTH_SHORT).show();
					// On success the screen closes because its file is gone; on failure it stays
					// open.
					finish();
				} else {
					Toast.makeText(ViewLogActivity.this, filename + " was NOT deleted.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		return true;
	}
	
	/**
	 * Returns the bytes read, or an empty array if opening or reading throws, so callers always
	 * get a non-null array.
	 */
	private final byte[] readFile(String filename) {
		String logFile = getFilesDir() + "/log/" + filename;
		
		File file = new File(logFile);

		if (!file.exists()) {
			log.debug("No such file: " + logFile);
		}
		
		long fileLen = file.length();
		
		try {
			FileInputStream fileIn = new FileInputStream(file);
			
			BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			int bufLen = 10240;
			byte[] buf = new byte[bufLen];
			
			int len;
			
			// only the last 5 MB of the file are read
			if (fileLen > 5242880L) {
				log.debug(logFile + " is " + fileLen + "B, skipping " + (fileLen-5242880L) + "B from beginning");
				// Example: a 7340032 B file skips 2097152 B and keeps the final 5242880 B.
				bufferedIn.skip(fileLen-5242880L);
			}
			
			// Reads in chunks of up to 10240 bytes until end of stream, appending each chunk to
			// the in-memory buffer.
			while ((len = bufferedIn.read(buf, 0, bufLen)) != -1) {
				out.write(buf, 0, len);
			}
			
			bufferedIn.close();
			fileIn.close();
			out.close();
			
			return out.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	@Override
	public void setCurrentProgress(final int value) {
		// Progress is pushed only while the dialog is on screen, and runOnUiThread makes the
		// change happen on the UI thread whichever thread calls this.
		if (logPostDialog != null && logPostDialog.isShowing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					logPostDialog.setProgress(value);
				}
			});
		}
	}

	@Override
	public void setMaxProgress(final int value) {
		// Unlike setCurrentProgress, the maximum is set even while the dialog is hidden, as long
		// as one has been created.
		if (logPostDialog != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logPostDialog.setMax(value);
				}
			});
		}
	}
	
	@Override
	public void onLogPostComplete(boolean success) {
	}

	private class LogViewTask extends AsyncTask<Void,Void,Void> {

		private String filename;
		private String logText;

		public LogViewTask(String filename) {
			this.filename = filename;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_LOADING);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Bytes are decoded as UTF-8; if that throws, logText stays null and onPostExecute
				// sets a null text.
				logText = new String(readFile(filename), LOG_ENCODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the view can be filled here.
			textView.setText(logText);
			removeDialog(DIALOG_LOADING);
		}

	}

	private class LogPostTask extends AsyncTask<Void,Void,Void> {

		private String filename;
		private boolean doFinish = false;

		public LogPostTask(String filename, boolean doFinish) {
			this.filename = filename;
			this.doFinish = doFinish;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_POSTING_LOG);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_POSTING_LOG);
			if (doFinish) {
				finish();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(ViewLogActivity.this, "Logs compressed, sending ...", Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only names exactly as long as the pattern "ui_yyyyMMdd-HHmm.log" (20 characters) are
			// posted; any other name does nothing here and only the dialog is closed.
			if (filename.length() == "ui_yyyyMMdd-HHmm.log".length()) {
				// Takes characters 3 to 15, the 13-character date and time part between "ui_" and
				// ".log", which selects the logs to send.
				String datepart = filename.substring("ui_".length(), "ui_yyyyMMdd-HHmm.log".length() - ".log".length());
				String[] logs = SkypeApplication.getLogs(datepart, getApplicationContext());
				LogMailer.emailLogs(ViewLogActivity.this, logs, "SA logs for " + SkypeApplication.getAppVersion(getApplicationContext()), "Additional info about logs:\n" );
			}
			return null;
		}
		
	}
}
