/*
 * Robolectric tests for the log screens, the crash report and the per-account credential store.
 * Before each test, LogImpl's static stream is cleared and one line is logged, so a new log file
 * opens in this test's files dir and its name is kept for the tests. The list, view, post and
 * delete tests drive LoggerActivity and ViewLogActivity through clicks and menu items. The
 * crash-report and post tests read the chooser that was sent back through mailSent. The UserData
 * tests commit credentials and reload them under a 16-byte key.
 */
package com.solvanor.android.access;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanor.android.access.logging.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file that LogImpl opened for the first log call in this test; the tests read it, mail it
	 * and delete it.
	 */
	private File logFile;

	/** Each test is a fresh app start: LogImpl opens its file again, in this test's files dir. */
	@Before
	public void logSomething() throws Exception {
		// Nulling the static stream makes the next log call open a new file, so a stream left over
		// from an earlier test can't keep writing to that test's directory.
		Field os = LogImpl.class.getDeclaredField("os");
		os.setAccessible(true);
		os.set(null, null);
		Log.getInstance("LoggingTest").debug("hello log");
		logFile = LogImpl.file;
		// The log must sit in the files dir plus LOG_FOLDER, which is the folder LoggerActivity
		// lists.
		assertEquals(new File(app.getFilesDir() + LoggerActivity.LOG_FOLDER), logFile.getParentFile());
	}

	private static View content(Activity a) {
		// The first child of the content frame is the root view that the activity set.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Intent viewIntent(String name) {
		return new Intent(app, ViewLogActivity.class).putExtra(ViewLogActivity.EXTRA_FILE, name);
	}

	/** The ACTION_SEND_MULTIPLE inside the chooser that LogMailer started; its zip holds the ui log. */
	private Intent mailSent() throws Exception {
		Intent chooser = null;
		for (int i = 0; i < 20 && chooser == null; i++) {
			Host.settle();
			chooser = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The first stream is a file Uri whose path is opened directly as a zip.
		Uri zip = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		try (ZipFile z = new ZipFile(zip.getPath())) {
			assertNotNull(z.getEntry(logFile.getName()));
			assertEquals(1, z.size()); // the missing skylib_ log is skipped
		}
		return send;
	}

	@Test
	public void loggerListsTheLogAndOpensIt() {
		Activity logger = Robolectric.setupActivity(LoggerActivity.class);
		ListView list = (ListView) content(logger);
		// The test's files dir is fresh and holds only the log written in setup, so the list has
		// exactly one row.
		assertEquals(1, list.getCount());
		// The row text starts with the file name and may carry more after it.
		assertTrue(list.getItemAtPosition(0).toString().startsWith(logFile.getName()));
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(logger).getNextStartedActivity();
		assertEquals(ViewLogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(logFile.getName(), next.getStringExtra(ViewLogActivity.EXTRA_FILE));
	}

	@Test
	public void viewShowsPostsAndDeletesTheLog() throws Exception {
		// setup() runs create, start and resume; settling afterwards lets posted work fill in the
		// text view before it is read.
		ViewLogActivity view = Robolectric.buildActivity(ViewLogActivity.class, viewIntent(logFile.getName())).setup().get();
		Host.settle();
		TextView text = (TextView) ((ViewGroup) content(view)).getChildAt(0);
		assertTrue(text.getText().toString().contains("LoggingTest: hello log"));

		RoboMenu menu = new RoboMenu(view);
		// The asserts show that item 1 posts the log and item 2 deletes it.
		view.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(1)).click();
		Intent send = mailSent();
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SA logs for "));
		((RoboMenuItem) menu.findItem(1)).click(); // once the first post is done, a second one goes out too
		mailSent();

		((RoboMenuItem) menu.findItem(2)).click();
		assertFalse(logFile.exists());
		assertTrue(view.isFinishing());
	}

	@Test
	public void crashReportMailsTheLogs() throws Exception {
		// Characters 3 to 15 of the name, e.g. "ui_19990101-0000.log" gives "19990101-0000", the
		// log's date stamp.
		String date = logFile.getName().substring(3, 16);
		Intent in = new Intent(app, CrashReportActivity.class).putExtra(CrashReportActivity.EXTRA_TEXT, "NPE")
				.putExtra(CrashReportActivity.EXTRA_DATE, date).putExtra(CrashReportActivity.EXTRA_TOAST_MESSAGE, "Crashed");
		// Only create() runs, because the activity shows its toast, starts the mail and finishes
		// inside onCreate.
		Activity crash = Robolectric.buildActivity(CrashReportActivity.class, in).create().get();
		assertTrue(crash.isFinishing());
		assertEquals("Crashed", ShadowToast.getTextOfLatestToast());
		Intent send = mailSent();
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SA crash logs for "));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("NPE\n\nPlease describe what caused the crash:\n\n"));
	}

	private static final byte[] KEY = "0123456789abcdef".getBytes();

	@Test
	public void userDataRoundTripsDashboardCredentials() {
		// The store is loaded by account name and key; nothing is saved until commit().
		UserData ud = UserData.getUserData(app, "alice", KEY);
		ud.addProviderCred("HotelWiFi", "bob", "pw");
		ud.commit();
		UserData back = UserData.getUserData(app, "alice", KEY);
		assertEquals("bob", back.getProviderUsername("HotelWiFi"));
		assertEquals("pw", back.getProviderPassword("HotelWiFi"));
		back.removeProviderCred("HotelWiFi");
		back.commit();
		// After removal, a missing provider reads as "", not null.
		assertEquals("", UserData.getUserData(app, "alice", KEY).getProviderUsername("HotelWiFi"));
	}

	@Test
	public void userDataUnderAnotherKeyLoadsNothing() {
		UserData ud = UserData.getUserData(app, "alice", KEY);
		ud.addProviderCred("HotelWiFi", "bob", "pw");
		ud.commit();
		// Data committed under one key reads back as empty under another.
		assertEquals("", UserData.getUserData(app, "alice", "fedcba9876543210".getBytes()).getProviderPassword("HotelWiFi"));
	}

	@Test
	public void viewOfMissingLogShowsNothing() {
		// A well-formed name with no file behind it shows empty text instead of closing or
		// throwing.
		ViewLogActivity view = Robolectric.buildActivity(ViewLogActivity.class, viewIntent("ui_19990101-0000.log")).setup().get();
		Host.settle();
		assertEquals("", ((TextView) ((ViewGroup) content(view)).getChildAt(0)).getText().toString());
	}

	@Test
	public void viewWithoutFileNameCloses() {
		// EXTRA_POST without EXTRA_FILE leaves nothing to show or post, so the activity finishes
		// in create.
		Intent in = new Intent(app, ViewLogActivity.class).putExtra(ViewLogActivity.EXTRA_POST, true);
		assertTrue(Robolectric.buildActivity(ViewLogActivity.class, in).create().get().isFinishing());
	}
}
