/*
 * Robolectric tests of the contacts list on MainActivity, each run from AppCase's signed-in state.
 * launch commits the initial-contact-sync flag and then builds the activity, so the flag decides
 * whether the list first waits on a sync. shown reads the adapter back as one "letter: name, name"
 * string per group, so a whole list can be checked in one assertion. contact writes a user row and
 * a roster row for the same id, in the two providers the activity observes. The tests drive the
 * sync button, search, taps that start profile screens, throttled refreshes and the observers'
 * lifecycle.
 */
package com.quanebex;

import static com.quanebex.start.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanebex.activity.ContactShamFragment;
import com.quanebex.activity.MainActivity;
import com.quanebex.activity.MyProfileActivity;
import com.quanebex.activity.ProfileActivity;
import com.quanebex.adapters.ContactsAllExpandableAdapter;
import com.quanebex.androidclient.R;
import com.quanebex.androidclient.data.RosterProvider;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.models.ContactFriend;
import com.quanebex.start.StartApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public final class ContactsTest extends AppCase {

	/**
	 * Committed before the activity is built so setup reads it. With true the list waits for a
	 * sync to fill it; with false only rows already stored show.
	 */
	private Activity launch(boolean initialSync) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(PreferenceConstants.INITIAL_CONTACT_SYNC, initialSync).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ExpandableListView list(Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.list_contacts);
	}

	/** Each group shown, as "header: name, name". */
	@SuppressWarnings("unchecked")
	private static List<String> shown(Activity activity) {
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			StringBuilder group = new StringBuilder();
			// Each group's items are cast to List<ContactFriend>, hence the unchecked warning.
			for (ContactFriend contact : (List<ContactFriend>) adapter.getGroup(i)) {
				// The first contact supplies the header and the rest are joined by commas; Anna
				// then Arthur under letter "A" give "A: Anna, Arthur", and the user's own group
				// has "You" as its letter.
				group.append(group.length() == 0 ? contact.userStartingLetter + ": " : ", ").append(contact.userName);
			}
			groups.add(group.toString());
		}
		return groups;
	}

	private void contact(String userId, String name, String status) {
		// user_type 2 marks the user row as a contact; the roster jid is the id plus
		// "@chat.example", the same jid the profile intents carry.
		insert(UserProvider.CONTENT_URI_USER, "userId", userId, "name", name, "status_message", status, "user_type", 2);
		insert(RosterProvider.CONTENT_URI, "jid", userId + "@chat.example", "alias", name, "status_message", status);
	}

	private static void tap(View row) {
		row.findViewById(R.id.container_contact).performClick();
	}

	private Intent nextStarted() {
		// Removes the intent from Robolectric's record, so each call returns a newer one, or null
		// when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsYouThenTheSyncedContactsByLetter() throws Exception {
		final Activity activity = launch(true);
		// The list is ready only when it is visible and holds three groups: the user's own group
		// plus A and B from StubServer's data.
		waitFor(() -> list(activity).getVisibility() == View.VISIBLE && shown(activity).size() == 3);
		assertEquals(Arrays.asList("You: Maya", "A: Anna, Arthur", "B: Bob"), shown(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.loading_contacts).getVisibility());
		// A successful sync clears the flag. Reading it with default true means a removed key
		// would also fail the assertion.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PreferenceConstants.INITIAL_CONTACT_SYNC, true));
	}

	@Test
	public void listWaitsBehindTheLoadingViewUntilAnInitialSyncSucceeds() throws Exception {
		// A wrong stored password makes the initial sync fail. The test sees this as the sync
		// button showing while the list stays hidden and no roster row is written.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferenceConstants.PASSWORD, "wrong").commit();
		final Activity activity = launch(true);
		waitFor(() -> activity.findViewById(R.id.contacts_sync).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_contacts).getVisibility());
		assertEquals(0, StartApp.count(RosterProvider.CONTENT_URI));
	}

	@Test
	public void syncButtonNeedsTheNetworkThenAddsTheContacts() throws Exception {
		final Activity activity = launch(false);
		assertEquals(Arrays.asList("You: Maya"), shown(activity));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the real network can be restored before the second click.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Changing the shadow alone does not reach the app. The broadcast reports the change, and
		// idling the main looper delivers it before the click.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.contacts_sync).performClick();
		assertEquals(app.getString(R.string.sync_network_failure), ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.contacts_sync).performClick();
		// The loader shows at once after the click, while the sync is still running; waitFor then
		// waits for the button to come back.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contacts_sync_loader).getVisibility());
		waitFor(() -> activity.findViewById(R.id.contacts_sync).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("You: Maya", "A: Anna, Arthur", "B: Bob"), shown(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.contacts_sync_loader).getVisibility());
	}

	@Test
	public void searchShowsTheMatchingUsers() {
		contact("101", "Anna", "At work");
		contact("103", "Bob", "Travelling");
		Activity activity = launch(false);

		// Called statically on ContactShamFragment. The query "bo" keeps only Bob, and the user's
		// own group stays in both searches.
		ContactShamFragment.search("bo");
		assertEquals(Arrays.asList("You: Maya", "B: Bob"), shown(activity));
	}

	@Test
	public void searchKeepsToContactsAndShowsTheLastGroup() {
		contact("101", "Anna", "At work");
		contact("103", "Bob", "Travelling");
		// Barbara matches "b" but has no user_type and no roster row, so the expected list leaves
		// her out.
		insert(UserProvider.CONTENT_URI_USER, "userId", "105", "name", "Barbara");
		// sorted last, and no real contact
		insert(UserProvider.CONTENT_URI_USER, "userId", "Contact5", "name", "Bz", "user_type", 2);
		Activity activity = launch(false);

		ContactShamFragment.search("b");
		assertEquals(Arrays.asList("You: Maya", "B: Bob"), shown(activity));
	}

	@Test
	public void tapsOpenTheContactsAndMyProfile() {
		contact("101", "Anna", "At work");
		Activity activity = launch(false);
		ExpandableListView list = list(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Group 0 holds the signed-in user, so child 0 of group 1 is Anna, the only stored
		// contact. A null convertView makes the adapter inflate a new row.
		tap(adapter.getChildView(1, 0, false, null, list));
		Intent started = nextStarted();
		assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("101@chat.example", started.getStringExtra("extra_user_id"));
		// Building ProfileActivity from the recorded intent checks that its extras are enough to
		// load Anna's name and status from the stored rows.
		Activity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
		assertEquals("Anna", text(profile, R.id.profile_name));
		assertEquals("At work", text(profile, R.id.profile_status));

		// The user's own row starts MyProfileActivity instead, which shows the signed-in name,
		// Maya.
		tap(adapter.getChildView(0, 0, false, null, list));
		started = nextStarted();
		assertEquals(MyProfileActivity.class.getName(), started.getComponent().getClassName());
		Activity mine = Robolectric.buildActivity(MyProfileActivity.class, started).setup().get();
		assertEquals("Maya", text(mine, R.id.profile_name));
	}

	private static ContactFriend friend(String userId, String name, int inChat) {
		ContactFriend friend = new ContactFriend();
		friend.userId = userId;
		friend.userName = name;
		// The letter is the name's first character, so an empty name would throw here.
		friend.userStartingLetter = name.substring(0, 1);
		friend.inChat = inChat;
		return friend;
	}

	@Test
	public void allContactsListShowsTheInChatBadgeAndOpensProfiles() {
		ContactFriend self = friend("100@chat.example", "Maya", 0);
		self.profileImg = Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.DEFAULT);
		// Group 0 holds only the user. Group 1 holds a contact with inChat 2 and one with inChat 0
		// whose id has no chat domain.
		List<ArrayList<ContactFriend>> contacts = Arrays.asList(new ArrayList<ContactFriend>(Arrays.asList(self)),
				new ArrayList<ContactFriend>(Arrays.asList(friend("101", "Anna", 2), friend("Contact7", "Eve", 0))));
		ContactsAllExpandableAdapter adapter = new ContactsAllExpandableAdapter(app, contacts);
		FrameLayout parent = new FrameLayout(app);

		View inChat = adapter.getChildView(1, 0, false, null, parent);
		View notInChat = adapter.getChildView(1, 1, true, null, parent);
		// inChat 2 shows the badge; inChat 0 makes it INVISIBLE, so it still takes space in the
		// row.
		assertEquals(View.VISIBLE, inChat.findViewById(R.id.sham_contact).getVisibility());
		assertEquals(View.INVISIBLE, notInChat.findViewById(R.id.sham_contact).getVisibility());
		assertEquals("Eve", ((TextView) notInChat.findViewById(R.id.txtUsername)).getText().toString());

		tap(inChat);
		// The bare id "101" is sent with "@chat.example" appended.
		assertEquals("101@chat.example", nextStarted().getStringExtra("extra_user_id"));
		tap(notInChat);
		// "Contact7" is passed on unchanged, with no domain added.
		assertEquals("Contact7", nextStarted().getStringExtra("extra_user_id"));
		tap(adapter.getChildView(0, 0, false, null, parent));
		assertEquals(MyProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rosterIsGroupedByFirstLetterSkippingRowsThatThrow() {
		// The header comes from the first member's letter, so lower-case "anna" gives group "a"
		// and Arthur joins it. The null-alias row and Zoe's row with user_status 2 are left out,
		// while the rows around them still show.
		insert(RosterProvider.CONTENT_URI, "jid", "1@chat.example", "alias", "anna");
		insert(RosterProvider.CONTENT_URI, "jid", "2@chat.example", "alias", "Arthur");
		insert(RosterProvider.CONTENT_URI, "jid", "3@chat.example", "alias", null);
		insert(RosterProvider.CONTENT_URI, "jid", "4@chat.example", "alias", "bob");
		insert(RosterProvider.CONTENT_URI, "jid", "5@chat.example", "alias", "Zoe", "user_status", 2);
		Activity activity = launch(false);

		assertEquals(Arrays.asList("You: Maya", "a: anna, Arthur", "b: bob"), shown(activity));
	}

	@Test
	public void rosterChangesRefreshTheListAtMostEveryFiveSeconds() throws Exception {
		Activity activity = launch(false);
		// the syncs it set going write users, and a user change refreshes the list at once
		waitFor(() -> !busy());
		// A refresh one second ago is inside the five-second window, so after the looper idles
		// this insert leaves the list unchanged.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("refreshed_time", System.currentTimeMillis() - 1000).commit();
		insert(RosterProvider.CONTENT_URI, "jid", "101@chat.example", "alias", "Anna");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("You: Maya"), shown(activity));

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("refreshed_time", System.currentTimeMillis() - 6000).commit();
		insert(RosterProvider.CONTENT_URI, "jid", "103@chat.example", "alias", "Bob");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("You: Maya", "A: Anna", "B: Bob"), shown(activity));

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("refreshed_time", System.currentTimeMillis() - 6000).commit();
		insert(RosterProvider.CONTENT_URI, "jid", "102@chat.example", "alias", "Arthur");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("You: Maya", "A: Anna, Arthur", "B: Bob"), shown(activity));
	}

	@Test
	public void aRefreshWithoutAUserDoesNotStopTheNextOnes() throws Exception {
		Activity activity = launch(false);
		waitFor(() -> !busy());
		// The first refresh runs with USER_ID removed. Nothing is asserted about it; the test only
		// checks that once the id is back, the next refresh still shows both contacts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(PreferenceConstants.USER_ID)
				.putLong("refreshed_time", 0).commit();
		insert(RosterProvider.CONTENT_URI, "jid", "101@chat.example", "alias", "Anna");
		shadowOf(Looper.getMainLooper()).idle();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferenceConstants.USER_ID, "100")
				.putLong("refreshed_time", 0).commit();
		insert(RosterProvider.CONTENT_URI, "jid", "103@chat.example", "alias", "Bob");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("You: Maya", "A: Anna", "B: Bob"), shown(activity));
	}

	@Test
	public void observersAreRegisteredOnceAndOnlyWhileResumed() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(PreferenceConstants.INITIAL_CONTACT_SYNC, false).commit();
		// setup runs the lifecycle through resume, so exactly one observer per provider is
		// expected after it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		assertEquals(1, resolver.getContentObservers(RosterProvider.CONTENT_URI).size());
		assertEquals(1, resolver.getContentObservers(UserProvider.CONTENT_URI_USER).size());

		// Pausing removes the roster observer and resuming adds exactly one back, so repeated
		// pause and resume does not stack observers.
		controller.pause();
		assertEquals(0, resolver.getContentObservers(RosterProvider.CONTENT_URI).size());
		controller.resume();
		assertEquals(1, resolver.getContentObservers(RosterProvider.CONTENT_URI).size());
	}
}
