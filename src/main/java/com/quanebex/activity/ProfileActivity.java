/*
 * Looks up one users row by the id that getProfileUserId returns and fills the name and status
 * views from it. Subclasses such as MyProfileActivity change only which id is used.
 */
package com.quanebex.activity;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.quanebex.androidclient.R;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.utils.Utils;

/**
 * Shows a user's name and status message from the user table.
 */
public class ProfileActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		// The id becomes a second path segment, so the provider selects the row whose userId
		// equals it. Only name and status_message are read, in that order, matching getString(0)
		// and getString(1).
		Cursor user = getContentResolver().query(Uri.withAppendedPath(UserProvider.CONTENT_URI_USER, getProfileUserId()),
				new String[] { "name", "status_message" }, null, null, null);
		// With no matching row, both views keep the text the layout gives them.
		if (user.moveToFirst()) {
			((TextView) findViewById(R.id.profile_name)).setText(user.getString(0));
			((TextView) findViewById(R.id.profile_status)).setText(user.getString(1));
		}
		user.close();
	}

	/**
	 * The user shown: extra_user_id as the contacts lists pass it, a jid or a "Contact" id.
	 */
	protected String getProfileUserId() {
		return Utils.getUserIdFromXmppUserId(getIntent().getStringExtra("extra_user_id"));
	}
}
