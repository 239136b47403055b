/*
 * Base for the Robolectric tests. Before each test it starts StubServer, resets its data to the
 * copy saved on the first run, and signs in through StartApp, keeping the application and the
 * returned user for subclasses. After each test it polls busy() for up to twenty seconds, then
 * clears EventBus's default instance and destroys the ImageLoader singleton. The insert, value and
 * blob helpers wrap the application's ContentResolver.
 */
package com.quanebex;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.start.StartApp;
import com.quanebex.stubs.StubServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test: signed in as the first user of stubs/data.json, against the stand-in servers with
 * their data as the file gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Static, so the snapshot from the first test is kept for every later test in the same JVM.
	 */
	private static String pristineData;
	protected Application app;
	protected JSONObject user;

	@Before
	public void signIn() throws Exception {
		StubServer.start();
		if (pristineData == null) {
			pristineData = StubServer.data.toString();
		}
		// Parsed afresh from the string each time, so edits a test makes to StubServer.data never
		// reach the next test.
		StubServer.data = new JSONObject(pristineData);
		app = RuntimeEnvironment.getApplication();
		user = StartApp.signIn();
	}

	/**
	 * Waits for the syncs a test set going, which would otherwise write into the next test's data;
	 * the application's singletons outlive it, so the next test's application starts them anew.
	 */
	@After
	public void finish() throws Exception {
		// 20000000000 ns is 20 s; the loop stops early once busy() is false and otherwise gives up
		// at the deadline.
		for (long end = System.nanoTime() + 20000000000L; System.nanoTime() < end && busy();) {
			Thread.sleep(50);
		}
		// With the private static field set to null, the next EventBus.getDefault() builds a new
		// bus, which drops every subscriber this test registered.
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		ImageLoader.getInstance().destroy();
	}

	protected static boolean busy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().endsWith("-sync")) {
				return true;
			}
		}
		// Only reached when no thread name ends in "-sync"; any queued job then still counts as
		// busy.
		return QuaneBexApplication.getJobManager().count() > 0;
	}

	/**
	 * Arguments alternate column name and value, so an odd count fails on the last value. Byte
	 * arrays stay blobs; any other value is stored as its toString text (2 becomes "2"), and null
	 * stays null.
	 */
	protected Uri insert(Uri uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				values.put((String) columnsAndValues[i], value == null ? null : value.toString());
			}
		}
		return app.getContentResolver().insert(uri, values);
	}

	/** The given column of the first row that selection picks, or null. */
	protected String value(Uri uri, String column, String selection, String... args) {
		Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, selection, args, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	protected byte[] blob(Uri uri, String column, String selection, String... args) {
		Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, selection, args, null);
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}
}
