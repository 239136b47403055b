/*
 * Provider over the roster table. roster/<jid> selects by jid, and ROSTER_ALL_COLUMNS lists every
 * column in table order.
 */
package com.quanebex.androidclient.data;

import android.net.Uri;

/**
 * The roster: the signed-in user's contacts, rows keyed by jid.
 */
public final class RosterProvider extends TableProvider {
	public static final String AUTHORITY = "com.quanebex.androidclient.provider.Roster";
	public static final Uri CONTENT_URI = uri(AUTHORITY, "roster");
	public static final String[] ROSTER_ALL_COLUMNS = {
		"_id", "jid", "alias", "status_message", "user_status"
	};

	public RosterProvider() {
		super(new String[] { "roster", "jid" });
	}
}
