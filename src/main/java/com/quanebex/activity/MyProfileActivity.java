/*
 * Shows the signed-in user's profile by taking the id from the stored settings instead of the
 * intent.
 */
package com.quanebex.activity;

import com.quanebex.androidclient.QuaneBexApplication;

/**
 * The signed-in user's own profile.
 */
public final class MyProfileActivity extends ProfileActivity {

	@Override
	protected String getProfileUserId() {
		return QuaneBexApplication.getConfig().getUserId();
	}
}
