/*
 * Shows the user's contacts in an expandable list grouped by the first letter of each name. A
 * leading "You" group holds the user's own entry. getAllContacts reads the roster and the user's
 * own row from content providers and builds the groups, and onViewCreated does the first load. Two
 * content observers, registered in onResume and removed in onPause, rebuild the list when roster
 * or user data changes. The list view, adapter and group list are static, so the static search
 * method can replace the shown groups with a filtered user query. One preference records whether
 * the first contact sync is still pending, which picks between the loading view and the list, and
 * another holds when the roster was last reloaded, which throttles refreshes.
 */
package com.quanebex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanebex.adapters.ContactsExpandableAdapter;
import com.quanebex.androidclient.R;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.data.RosterProvider;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.models.ContactFriend;
import com.quanebex.utils.ContactsManager;
import com.quanebex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class ContactShamFragment extends SherlockFragment {

	/**
	 * Static so the static search method can reach the view; each call to onCreateView replaces it
	 * with the new view.
	 */
	private static ExpandableListView listContacts;
	private ImageView syncContacts;
	private ProgressBar syncContactsLoader;
	private LinearLayout loadingContactsView;
	private static ContactsExpandableAdapter adapter;
	private ImageLoader imageLoader;
	private Handler mainHandler;
	/**
	 * One list per starting letter, with the user's own entry first; it starts empty and is
	 * replaced whole on each reload or search.
	 */
	private static List<ArrayList<ContactFriend>> allContacts = new ArrayList<ArrayList<ContactFriend>>();
	private ContentObserver mRosterObserver;
	private ContentObserver mUserObserver;
	private SharedPreferences preferences;
	/**
	 * Copied from the INITIAL_CONTACT_SYNC preference in onCreateView; the roster observer clears
	 * the preference but not this field, so the field changes only when the view is created again.
	 */
	private boolean isInitialSync;
	// for avoiding multiple refreshing.
	private boolean isLastRefreshingCompleted;

	public ContactShamFragment() {
		imageLoader = ImageLoader.getInstance();
		// mainHandler must be assigned before the observers are built, because their constructors
		// pass it to ContentObserver as the handler that delivers onChange.
		mainHandler = new Handler();
		mRosterObserver = new RosterObserver();
		mUserObserver = new UserObserver();
		isLastRefreshingCompleted = true;
	}

	/**
	 * Reloads the groups when roster data changes, at most once every five seconds, and does
	 * nothing until an adapter exists.
	 */
	private final class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);
		}

		public void onChange(boolean selfChange) {
			if (adapter != null)
				try {

					// Shows the list and the sync button and stores that the initial sync is done,
					// so the next onCreateView starts with the list visible.
					if (isInitialSync) {
						listContacts.setVisibility(View.VISIBLE);
						loadingContactsView.setVisibility(View.GONE);
						syncContacts.setVisibility(View.VISIBLE);
						syncContactsLoader.setVisibility(View.GONE);
						SharedPreferences.Editor editor = preferences.edit();
						// Storing Boolean values
						editor.putBoolean(
								PreferenceConstants.INITIAL_CONTACT_SYNC, false);
						editor.commit(); // commit changes
					}

					// A missing timestamp reads as 0, so the first change always passes the time
					// check. Example: with the last refresh stored at 10000 ms, a change at 13000
					// ms gives 3000 and is skipped, while a change at 16000 ms gives 6000 and
					// reloads.
					long lastRefreshedTime = preferences.getLong(
							"refreshed_time", 0);
					// Refresh only if the last refreshing completed and
					// happened more than 5 seconds ago
					if (System.currentTimeMillis() - lastRefreshedTime > 5000
							&& isLastRefreshingCompleted) {
						// Cleared while the reload runs; the finally block sets it back whether a
						// list was built, null came back or an exception was thrown.
						isLastRefreshingCompleted = false;

						// The roster is loaded again, so added and removed contacts are shown.
						allContacts = getAllContacts();

						if (allContacts != null) {
							if (adapter == null) {
								adapter = new ContactsExpandableAdapter(
										getActivity(), allContacts);
								listContacts.setAdapter(adapter);
								for (int i = 0; i < adapter.getGroupCount(); i++)
									listContacts.expandGroup(i);
							} else {
								// The existing adapter takes the new groups through add, and each
								// group is expanded again so every letter stays open.
								adapter.add(allContacts);
								for (int i = 0; i < adapter.getGroupCount(); i++)
									listContacts.expandGroup(i);
							}

							adapter.notifyDataSetChanged();
							isLastRefreshingCompleted = true;
						}
						// Stored even when getAllContacts returned null, so the five-second window
						// counts from this attempt.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("refreshed_time",
								System.currentTimeMillis());
						editor.commit(); // commit changes
					}
				} catch (Exception pe) {
					pe.printStackTrace();
				} finally {
					// a refresh that built no list or failed does not block the next ones
					isLastRefreshingCompleted = true;
				}
		}
	}

	/**
	 * Rebuilds the groups on every change to user data, with no throttle, and touches neither the
	 * refresh timestamp nor the loading views.
	 */
	private final class UserObserver extends ContentObserver {
		public UserObserver() {
			super(mainHandler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			allContacts = getAllContacts();

			if (allContacts != null) {
				if (adapter == null) {
					adapter = new ContactsExpandableAdapter(getActivity(),
							allContacts);
					listContacts.setAdapter(adapter);
					for (int i = 0; i < adapter.getGroupCount(); i++)
						listContacts.expandGroup(i);
				} else {
					adapter.add(allContacts);
					for (int i = 0; i < adapter.getGroupCount(); i++)
						listContacts.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
				isLastRefreshingCompleted = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.contacts_layout,
				container, false);

		listContacts = (ExpandableListView) contactsLayout
				.findViewById(R.id.list_contacts);
		syncContacts = (ImageView) contactsLayout
				.findViewById(R.id.contacts_sync);
		syncContactsLoader = (ProgressBar) contactsLayout
				.findViewById(R.id.contacts_sync_loader);
		loadingContactsView = (LinearLayout) contactsLayout
				.findViewById(R.id.loading_contacts);

		// The observers are registered in onResume and removed in onPause.
		final ContactsManager contactsManager = new ContactsManager();

		// INITIAL_CONTACT_SYNC defaults to true, so a fresh install shows the loading view and
		// spinner until the roster observer sees a change.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		isInitialSync = preferences.getBoolean(
				PreferenceConstants.INITIAL_CONTACT_SYNC, true);

		if (isInitialSync) {
			listContacts.setVisibility(View.GONE);
			loadingContactsView.setVisibility(View.VISIBLE);
			syncContacts.setVisibility(View.GONE);
			syncContactsLoader.setVisibility(View.VISIBLE);
		} else {
			listContacts.setVisibility(View.VISIBLE);
			loadingContactsView.setVisibility(View.GONE);

			// The static flag in ContactsManager keeps the spinner up when a manual sync started
			// from an earlier view is still running.
			if (!ContactsManager.isManualSyncRunning) {
				syncContacts.setVisibility(View.VISIBLE);
				syncContactsLoader.setVisibility(View.GONE);
			} else {
				syncContacts.setVisibility(View.GONE);
				syncContactsLoader.setVisibility(View.VISIBLE);
			}
		}

		syncContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a network no sync starts and only a toast is shown; otherwise the button
				// is swapped for the spinner and this fragment is passed to syncContacts, and
				// hideProgressBar swaps them back.
				if(PreferenceConstants.CONNECTED_TO_NETWORK) {
					syncContacts.setVisibility(View.GONE);
					syncContactsLoader.setVisibility(View.VISIBLE);
					contactsManager.syncContacts(ContactShamFragment.this);
				} else {
					Toast.makeText(getActivity(), R.string.sync_network_failure,Toast.LENGTH_SHORT).show();
				}
			}
		});
		return contactsLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("XXX CZF onResume");
		// The true flag also delivers changes to descendant URIs, such as the user's own row below
		// CONTENT_URI_USER.
		getActivity()
				.getContentResolver()
				.registerContentObserver(RosterProvider.CONTENT_URI, true,
						mRosterObserver);
		getActivity()
				.getContentResolver()
				.registerContentObserver(UserProvider.CONTENT_URI_USER, true,
						mUserObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("XXX CZF onPause");
		// Each call here pairs with a registration in onResume, so no observer updates the views
		// while the fragment is paused.
		getActivity().getContentResolver().unregisterContentObserver(
				mRosterObserver);
		getActivity().getContentResolver().unregisterContentObserver(
				mUserObserver);
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		System.out.println("isVisibleToUser " + isVisibleToUser);
	}

	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// First load; with no user id configured getAllContacts returns null and no adapter is
		// set, so the roster observer, which needs one, stays idle.
		allContacts = getAllContacts();
		if (allContacts != null) {
			adapter = new ContactsExpandableAdapter(getActivity(), allContacts);
			listContacts.setAdapter(adapter);
			for (int i = 0; i < adapter.getGroupCount(); i++)
				listContacts.expandGroup(i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the groups from roster rows whose user_status is not 2, sorted by alias ignoring
	 * case, after a first group holding only the user's own entry. Returns null when no user id is
	 * configured.
	 */
	private static List<ArrayList<ContactFriend>> getAllContacts() {

		if (QuaneBexApplication.getConfig().getUserId() == null) {
			return null;
		}

		System.out.println("getAllContacts "
				+ System.currentTimeMillis());
		Cursor roster = QuaneBexApplication
				.getMyApplicationContext()
				.getContentResolver()
				.query(RosterProvider.CONTENT_URI,
						RosterProvider.ROSTER_ALL_COLUMNS,
						"user_status!=?", new String[] { "2" },
						"alias COLLATE NOCASE ASC");

		List<ArrayList<ContactFriend>> myContacts = new ArrayList<ArrayList<ContactFriend>>();
		// Letter of the group being filled; null until the first roster row sets it.
		String startingLetter = null;

		ArrayList<ContactFriend> subContacts = new ArrayList<ContactFriend>();
		ContactFriend contactD = null;

		try {
			Cursor user = QuaneBexApplication
					.getMyApplicationContext()
					.getContentResolver()
					.query(Uri.parse(UserProvider.CONTENT_URI_USER.toString()
							+ "/"
							+ QuaneBexApplication.getConfig().getUserId()),
							null, null, null, null);
			// If the user's own row is missing, moveToFirst fails and the next getString throws;
			// the outer catch then returns the still-empty list.
			user.moveToFirst();
			ArrayList<ContactFriend> contactSelf = new ArrayList<ContactFriend>();
			contactD = new ContactFriend();
			contactD.userId = QuaneBexApplication.getConfig().jabberID;
			contactD.userName = user.getString(user
					.getColumnIndex("name"));
			contactD.userStartingLetter = "You";
			// A missing image column or value leaves profileImg unset without dropping the entry.
			try {
				contactD.profileImg = user.getString(user.getColumnIndex("profileImageBytes"));
			} catch (Exception e) {
			}
			user.close();
			contactSelf.add(contactD);
			myContacts.add(contactSelf);

			while (roster.moveToNext()) {
				try {
					// An empty or null alias makes substring throw, and the inner catch skips just
					// that row.
					String name = roster.getString(roster
							.getColumnIndex("alias"));

					// Rows arrive sorted, so names with the same first letter are consecutive.
					// Example: aliases Ann, bob, Bea, Carl give [Ann], [bob, Bea], [Carl]. The
					// match ignores case, and each group keeps the letter of its first row, here
					// b.
					if (startingLetter == null) {
						startingLetter = name.substring(0, 1);
					}

					/*
					 * Check whether the words of the contact are having the
					 * same starting letter
					 */
					if (name.substring(0, 1).equalsIgnoreCase(startingLetter)) {
						contactD = new ContactFriend();
						contactD.userId = roster.getString(roster
								.getColumnIndex("jid"));
						contactD.userName = name;
						contactD.userStartingLetter = startingLetter;
						contactD.status = roster.getString(roster
								.getColumnIndex("status_message"));

						subContacts.add(contactD);
						// A group joins the result only when a letter change starts the next group
						// or when this is the cursor's last row, which closes the final group.
						if (roster.getPosition() == roster.getCount() - 1)
							myContacts.add(subContacts);
					} else {
						startingLetter = name.substring(0, 1);
						myContacts.add(subContacts);
						subContacts = new ArrayList<ContactFriend>();
						contactD = new ContactFriend();
						contactD.userId = roster.getString(roster
								.getColumnIndex("jid"));
						contactD.userName = name;
						contactD.userStartingLetter = startingLetter;
						contactD.status = roster.getString(roster
								.getColumnIndex("status_message"));

						subContacts.add(contactD);

						if (roster.getPosition() == roster.getCount() - 1)
							myContacts.add(subContacts);
					}

				} catch (Exception e) {
				}
			}
			roster.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getAllContacts end "
				+ System.currentTimeMillis());
		return myContacts;
	}

	/**
	 * Replaces the shown groups with users of user_type 2 whose name or mobile number contains
	 * contactName, grouped by first letter after the user's own entry. It returns early when there
	 * is no adapter yet or no user id; otherwise it builds a new adapter on the application
	 * context.
	 */
	public static void search(String contactName) {
		if (adapter == null || QuaneBexApplication.getConfig().getUserId() == null) {
			return;
		}

		// An empty contactName gives the pattern %%, which matches every non-null name or number.
		Cursor filterCursor = QuaneBexApplication
				.getMyApplicationContext()
				.getContentResolver()
				.query(UserProvider.CONTENT_URI_USER,
						null,
						"(name LIKE ? OR mobileNo LIKE ?) AND user_type=?",
						new String[] { "%" + contactName + "%",
								"%" + contactName + "%", "2" },
						"name ASC");

		List<ArrayList<ContactFriend>> myContacts = new ArrayList<ArrayList<ContactFriend>>();
		ArrayList<ContactFriend> subContacts = new ArrayList<ContactFriend>();

		// adding myContact
		Cursor user = QuaneBexApplication
				.getMyApplicationContext()
				.getContentResolver()
				.query(Uri.parse(UserProvider.CONTENT_URI_USER.toString()
						+ "/" + QuaneBexApplication.getConfig().getUserId()),
						null, null, null, null);
		// Unlike getAllContacts, a missing own row is tolerated here and the "You" group is simply
		// left out.
		if (user.getCount() > 0) {
			user.moveToFirst();
			ArrayList<ContactFriend> myContact = new ArrayList<ContactFriend>();
			ContactFriend contactD = new ContactFriend();
			contactD.userId = QuaneBexApplication.getConfig().jabberID;
			contactD.userName = user.getString(user
					.getColumnIndex("name"));
			contactD.userStartingLetter = "You";
			contactD.profileImg = user.getString(user.getColumnIndex("profileImageBytes"));
			myContact.add(contactD);
			myContacts.add(myContact);
		}
		user.close();

		String startingLetter = null;

		while (filterCursor.moveToNext()) {
			try {
				String name = filterCursor.getString(filterCursor
						.getColumnIndex("name"));

				String userId = filterCursor.getString(filterCursor
						.getColumnIndex("userId"));

				// checking realbuddy
				if (userId.contains("Contact") || name == null) {
					// Skipped rows never start or end a group.
					continue;
				}

				if (startingLetter == null) {
					startingLetter = name.substring(0, 1);
				}

				/*
				 * Check whether the words of the contact are having the same
				 * starting letter
				 */
				if (name.substring(0, 1).equalsIgnoreCase(startingLetter)) {
					ContactFriend
							contact = new ContactFriend();

					// The stored userId is converted to XMPP form through Utils, whereas
					// getAllContacts takes jid from the roster as is.
					contact.userId = Utils.createXmppUserIdByUserId(userId);
					contact.userName = name;
					contact.userStartingLetter = startingLetter;
					subContacts.add(contact);

					// Example: rows Amy, Al, Bo, with Bo last, give [Amy, Al] added on the letter
					// change and [Bo] added here.
					if (filterCursor.getPosition() == filterCursor.getCount() - 1)
						myContacts.add(subContacts);
				} else {

					startingLetter = name.substring(0, 1);
					myContacts.add(subContacts);
					subContacts = new ArrayList<ContactFriend>();
					ContactFriend contact = new ContactFriend();
					contact.userId = Utils.createXmppUserIdByUserId(userId);
					contact.userName = name;
					contact.userStartingLetter = startingLetter;
					subContacts.add(contact);

					if (filterCursor.getPosition() == filterCursor.getCount() - 1)
						myContacts.add(subContacts);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		filterCursor.close();
		// the last group, when the last row was skipped
		if (!subContacts.isEmpty() && !myContacts.contains(subContacts))
			myContacts.add(subContacts);
		// Only the static fields change, so the next observer refresh or hideProgressBar reload
		// shows the full roster again.
		allContacts = myContacts;
		adapter = new ContactsExpandableAdapter(
				QuaneBexApplication.getMyApplicationContext(), allContacts);
		listContacts.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			listContacts.expandGroup(i);
	}

	/**
	 * Posts the work to mainHandler, so it runs on the thread that built the fragment. It reloads
	 * the groups the same way UserObserver does, without throttling, and then restores the sync
	 * button.
	 */
	public void hideProgressBar() {
		mainHandler.post(new Runnable() {
			public void run() {
				
				allContacts = getAllContacts();

				if (allContacts != null) {
					if (adapter == null) {
						adapter = new ContactsExpandableAdapter(
								getActivity(), allContacts);
						listContacts.setAdapter(adapter);
						for (int i = 0; i < adapter.getGroupCount(); i++)
							listContacts.expandGroup(i);
					} else {
						adapter.add(allContacts);
						for (int i = 0; i < adapter.getGroupCount(); i++)
							listContacts.expandGroup(i);
					}

					adapter.notifyDataSetChanged();
					isLastRefreshingCompleted = true;
				}
				
				// Runs even when getAllContacts returns null, so the spinner does not stay up
				// after a sync.
				syncContacts.setVisibility(View.VISIBLE);
				syncContactsLoader.setVisibility(View.GONE);
			}
		});
	}

}
