/*
 * Provider over the moments, likes and comments tables. A second path segment matches post_id,
 * like_id or comment_id, which are the userGeneratedUniqueId values the moment sync stores, not
 * _id.
 */
package com.quanebex.androidclient.data;

import android.net.Uri;

/**
 * Moments: posts, their likes and their comments.
 */
public final class MomentProvider extends TableProvider {
	public static final String AUTHORITY = "com.quanebex.androidclient.provider.Moments";
	public static final Uri CONTENT_URI_MOMENT = uri(AUTHORITY, "moments");
	public static final Uri CONTENT_URI_LIKE = uri(AUTHORITY, "likes");
	public static final Uri CONTENT_URI_COMMENT = uri(AUTHORITY, "comments");

	public MomentProvider() {
		super(new String[] { "moments", "post_id" },
				new String[] { "likes", "like_id" },
				new String[] { "comments", "comment_id" });
	}
}
