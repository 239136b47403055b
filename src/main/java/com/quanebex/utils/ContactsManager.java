/*
 * Sends every phone number in the device address book to the server in one form post, then stores
 * each registered user the server returns in the user table and in the roster. syncContacts runs
 * the work on its own thread, and isManualSyncRunning stays true until that thread ends. When the
 * thread ends, the fragment is told to hide its progress bar. User rows are updated or inserted
 * one by one, while roster rows that don't exist yet are collected and written together at the
 * end.
 */
package com.quanebex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quanebex.activity.ContactShamFragment;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.data.RosterProvider;
import com.quanebex.androidclient.data.UserProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the device's address book with the app server: the registered users among its numbers
 * become contacts, in the user table and the roster.
 */
public final class ContactsManager {
	/**
	 * Set to true when syncContacts is called and back to false when its thread ends, whether the
	 * sync succeeded or threw.
	 */
	public static boolean isManualSyncRunning;

	public void syncContacts(final ContactShamFragment fragment) {
		isManualSyncRunning = true;
		new Thread("contact-sync") {
			public void run() {
				try {
					sync();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This is in finally so that a failed request or unreadable JSON still clears
					// the flag and the progress bar. The fragment is called from this worker
					// thread, not the main thread.
					isManualSyncRunning = false;
					fragment.hideProgressBar();
				}
			}
		}.start();
	}

	private static void sync() throws Exception {
		Context context = QuaneBexApplication.getMyApplicationContext();
		ContentResolver contentResolver = context.getContentResolver();

		StringBuilder numbers = new StringBuilder();
		Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		while (phones.moveToNext()) {
			// The numbers are joined with commas and no spaces and kept as stored. Two contacts
			// give "A,B", and an empty address book sends an empty string.
			numbers.append(numbers.length() > 0 ? "," : "").append(phones.getString(0));
		}
		phones.close();

		QuaneBexApplication.Config config = QuaneBexApplication.getConfig();
		// The URL is a string resource with syncContacts.htm added. The post carries the signed-in
		// user's mobileNo and password along with the number list.
		HttpPost httpPost = new HttpPost(context.getResources().getString(2131362195) + "syncContacts.htm");
		httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("mobileNo", config.getMobileNo()),
				new BasicNameValuePair("password", config.getPassword()), new BasicNameValuePair("contacts", numbers.toString())), "UTF-8"));
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			builder.append(line);
		}
		reader.close();
		System.out.println("contacts sync got: " + builder);

		JSONObject result = new JSONObject(builder.toString());
		// Any status other than success, compared ignoring case, ends the sync with nothing
		// written. A missing status or data key throws instead, and the thread only prints it.
		if (!result.getString("status").equalsIgnoreCase("success")) {
			return;
		}
		// New roster rows go in at once: one transaction, one change for the contacts screen.
		List<ContentValues> newContacts = new ArrayList<ContentValues>();
		JSONArray users = result.getJSONArray("data");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			String userId = user.getString("userId");

			ContentValues userValues = new ContentValues();
			userValues.put("userId", userId);
			userValues.put("name", user.getString("name"));
			userValues.put("mobileNo", user.getString("mobileNo"));
			userValues.put("status_message", user.getString("statusMessage"));
			userValues.put("user_type", 2);
			// The row is updated first and inserted only when no row has that userId. A user
			// synced again therefore keeps a single row, and its user_type is set to 2 either way.
			if (contentResolver.update(UserProvider.CONTENT_URI_USER, userValues, "userId=?", new String[] { userId }) == 0) {
				contentResolver.insert(UserProvider.CONTENT_URI_USER, userValues);
			}

			String jid = Utils.createXmppUserIdByUserId(userId);
			ContentValues rosterValues = new ContentValues();
			rosterValues.put("jid", jid);
			rosterValues.put("alias", user.getString("name"));
			rosterValues.put("status_message", user.getString("statusMessage"));
			// Roster entries that already exist are changed in place. Only jids with no roster row
			// yet are queued for the bulk insert.
			if (contentResolver.update(RosterProvider.CONTENT_URI, rosterValues, "jid=?", new String[] { jid }) == 0) {
				newContacts.add(rosterValues);
			}
		}
		// This also runs when nothing was queued, passing a zero-length array.
		contentResolver.bulkInsert(RosterProvider.CONTENT_URI, newContacts.toArray(new ContentValues[0]));
	}
}
