/*
 * Runs the app under Robolectric as one JUnit test. signIn starts StubServer and the address book
 * provider, then stores the first user's credentials and own row. joinGroups stores every group
 * with one message. start registers an event listener, launches MainActivity and idles the main
 * looper until the roster, moments, a room join, an invitation and more than three new chat
 * messages have appeared, or 30 seconds have passed. It then prints the table counts and draws the
 * window into a PNG. signIn must run before joinGroups, because joinGroups reads StubServer.data
 * and the user's settings must exist before the activity starts.
 */
package com.quanebex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import com.quanebex.activity.MainActivity;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.data.MomentProvider;
import com.quanebex.androidclient.data.RosterProvider;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.events.SyncGroupJoinChatroomEvent;
import com.quanebex.events.SyncInviteProcessEvent;
import com.quanebex.models.FriendGroup;
import com.quanebex.stubs.AddressBookProvider;
import com.quanebex.stubs.StubServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start, with Robolectric as its Android host: signs in as the first user of
 * stubs/data.json against the stand-in servers, opens the launcher activity, waits for its syncs
 * and writes a screenshot to target/screenshot.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public final class StartApp {

	/**
	 * Stands in for the sign-in screen and the XMPP connection's earlier work: starts the stand-in
	 * servers and address book, stores the user's settings and own row, and the groups with the
	 * first message of each as already received. Returns the user.
	 */
	public static JSONObject signIn() throws Exception {
		StubServer.start();
		// Registers the provider under the contacts authority. Queries on ContactsContract URIs,
		// such as the phone-number query in the contact sync, then reach it.
		Robolectric.setupContentProvider(AddressBookProvider.class, "com.android.contacts");
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		JSONObject user = StubServer.data.getJSONArray("users").getJSONObject(0);
		// commit writes synchronously, so the settings are in place before the activity reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PreferenceConstants.USER_ID, user.getString("userId"))
				.putString(PreferenceConstants.MOBILE_NO, user.getString("mobileNo"))
				.putString(PreferenceConstants.PASSWORD, user.getString("password")).commit();

		ContentValues values = new ContentValues();
		values.put("userId", user.getString("userId"));
		values.put("name", user.getString("name"));
		values.put("mobileNo", user.getString("mobileNo"));
		values.put("status_message", user.getString("statusMessage"));
		// The image file is read relative to the working directory and stored as base64 text. A
		// missing file throws and stops the run.
		values.put("profileImageBytes", Base64.encodeToString(
				Files.readAllBytes(new File("stubs/media/" + user.getString("profileImage")).toPath()), Base64.DEFAULT));
		resolver.insert(UserProvider.CONTENT_URI_USER, values);
		return user;
	}

	/** The groups of stubs/data.json, each with its first message stored as received. */
	public static void joinGroups() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		JSONArray groups = StubServer.data.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(FriendGroup.DB_ID, group.getString("groupId"));
			values.put(FriendGroup.CHAT_ROOM_NAME, group.getString("roomJid"));
			values.put(FriendGroup.DID_LEAVE, 0);
			resolver.insert(UserProvider.CONTENT_URI_GROUP, values);
			// Only the first message is stored, and a group whose messages array is empty throws
			// here.
			JSONObject first = group.getJSONArray("messages").getJSONObject(0);
			values = new ContentValues();
			values.put("group_id", group.getString("groupId"));
			values.put("packet_id", first.getString("packet_id"));
			values.put("message_type", 0);
			values.put("text_message", first.getString("body"));
			// A fixed time written in the year/month/day hour:minute:second.millis form the chat
			// table uses.
			values.put("message_datetime", "2026/01/01 00:00:00.000");
			resolver.insert(ChatProviderNew.CONTENT_URI_CHAT, values);
		}
	}

	/** Runs the main looper's tasks until the condition holds or 30 s have passed. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms against the wall clock. A timeout returns false, which start
		// ignores, going on to print whatever has arrived.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			// Idling runs the tasks already posted to the main looper, so the condition sees what
			// their callbacks wrote.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	public static int count(Uri uri) {
		// The query fetches every row and column just to count them.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Stands in for the XMPP connection, which takes the rejoin and invitation events. */
	public static final class Connection {
		/**
		 * Number of join events received since the listener was registered.
		 */
		public int joins;
		/** Each invitation taken, as "group from". */
		public final List<String> invitations = new ArrayList<String>();

		/**
		 * EventBus finds these methods by the name onEvent and the parameter type, and calls them
		 * on the thread that posted the event.
		 */
		public void onEvent(SyncGroupJoinChatroomEvent event) {
			joins++;
			System.out.println("XMPP stand-in: join room " + event.roomName + " as " + event.userId);
		}

		public void onEvent(SyncInviteProcessEvent event) {
			invitations.add(event.groupId + " " + event.from);
			System.out.println("XMPP stand-in: invitation to " + event.groupId + " from " + event.from);
		}
	}

	@Test
	public void start() throws Exception {
		JSONObject user = signIn();
		joinGroups();
		System.out.println("signed in as " + user.getString("name"));
		final Connection connection = new Connection();
		// The listener is registered before the activity is built, so a join or invitation posted
		// during startup is not missed.
		EventBus.getDefault().register(connection);
		// This baseline holds the messages joinGroups stored, so both the wait and the printout
		// count only messages the app adds afterwards.
		final int chatsBefore = count(ChatProviderNew.CONTENT_URI_CHAT);

		// setup takes the activity through create, start, resume and becoming visible, which lays
		// out its window.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(RosterProvider.CONTENT_URI) > 0 && count(MomentProvider.CONTENT_URI_MOMENT) > 0
						&& connection.joins > 0 && !connection.invitations.isEmpty()
						&& count(ChatProviderNew.CONTENT_URI_CHAT) > chatsBefore + 3;
			}
		});
		// After the condition first holds, 2 s more plus one further idle let work still in
		// progress finish before the counts are read.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("roster: " + count(RosterProvider.CONTENT_URI) + " contacts, users: "
				+ count(UserProvider.CONTENT_URI_USER) + ", chat messages stored by the sync: "
				+ (count(ChatProviderNew.CONTENT_URI_CHAT) - chatsBefore) + ", moments: "
				+ count(MomentProvider.CONTENT_URI_MOMENT) + ", likes: " + count(MomentProvider.CONTENT_URI_LIKE)
				+ ", comments: " + count(MomentProvider.CONTENT_URI_COMMENT) + ", room joins: " + connection.joins
				+ ", invitations: " + connection.invitations.size());

		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view as setup laid it out, then filled by drawing the
		// whole view tree onto it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File screenshot = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(screenshot);
		// PNG is lossless, so the quality argument of 100 makes no difference.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + screenshot.getAbsolutePath());
	}
}
