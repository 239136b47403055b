/*
 * Launcher that adds the contacts fragment on a fresh start and then starts the contact,
 * invitation, group and moment syncs. The fragment field links the two callbacks: onCreate sets it
 * only when there is no saved state, and onStart clears it after starting the syncs, so they run
 * once per fresh launch.
 */
package com.quanebex.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.path.android.jobqueue.JobManager;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.jobs.SyncGroupDetailsJob;
import com.quanebex.jobs.SyncInvitationsJob;
import com.quanebex.moments.MomentSyncManager;
import com.quanebex.utils.ContactsManager;

/**
 * The launcher: shows the contacts screen and, with a signed-in user, starts the syncs.
 */
public final class MainActivity extends SherlockFragmentActivity {

	/** The contacts screen this activity added, until its syncs are started. */
	private ContactShamFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restore the fragment manager re-adds the fragment itself, so the field stays
		// null and onStart starts no syncs.
		if (savedInstanceState == null) {
			fragment = new ContactShamFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * The syncs start once the contacts screen has its views, so that its observers see the
	 * changes they make.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Without a user id the field is kept, so a later onStart after sign-in still starts the
		// syncs.
		if (fragment == null || QuaneBexApplication.getConfig().getUserId() == null) {
			return;
		}
		// Until the first contact sync fills the roster the fragment shows only its loading view.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferenceConstants.INITIAL_CONTACT_SYNC, true)) {
			new ContactsManager().syncContacts(fragment);
		}
		JobManager jobManager = QuaneBexApplication.getJobManager();
		jobManager.addJobInBackground(new SyncInvitationsJob());
		jobManager.addJobInBackground(new SyncGroupDetailsJob());
		new MomentSyncManager(this).syncMyPostsFromServer();
		fragment = null;
	}
}
