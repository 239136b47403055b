/*
 * Provider over the users and groups tables. A second path segment selects by userId or group_id,
 * as ProfileActivity does with users/<id>.
 */
package com.quanebex.androidclient.data;

import android.net.Uri;

/**
 * Users (rows keyed by userId) and the groups the signed-in user belongs to.
 */
public final class UserProvider extends TableProvider {
	public static final String AUTHORITY = "com.quanebex.androidclient.provider.Users";
	public static final Uri CONTENT_URI_USER = uri(AUTHORITY, "users");
	public static final Uri CONTENT_URI_GROUP = uri(AUTHORITY, "groups");

	public UserProvider() {
		super(new String[] { "users", "userId" },
				new String[] { "groups", "group_id" });
	}
}
