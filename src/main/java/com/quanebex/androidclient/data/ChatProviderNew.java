/*
 * Provider over the chat_message, threads and favorites tables, each addressed by a uri under
 * AUTHORITY; getFavorite reads one favorite back through the content resolver.
 */
package com.quanebex.androidclient.data;

import android.database.Cursor;
import android.net.Uri;

import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.models.Message;

/**
 * Chat messages (chat_message/&lt;_id&gt;), their threads and the favorites.
 */
public final class ChatProviderNew extends TableProvider {
	public static final String AUTHORITY = "org.zamin.androidclient.provider.Messages";
	public static final Uri CONTENT_URI_CHAT = uri(AUTHORITY, "chat_message");
	public static final Uri CONTENT_URI_THREAD = uri(AUTHORITY, "threads");
	private static final Uri CONTENT_URI_FAVORITE = uri(AUTHORITY, "favorites");

	public ChatProviderNew() {
		// Key columns used for a second path segment: chat_message by _id, threads by thread_id,
		// favorites by packet_id.
		super(new String[] { "chat_message", "_id" },
				new String[] { "threads", "thread_id" },
				new String[] { "favorites", "packet_id" });
	}

	/**
	 * The favorite saved from the message with this packet id, or null.
	 */
	public Message getFavorite(String packetId) {
		Cursor cursor = QuaneBexApplication.getMyApplicationContext().getContentResolver().query(
				Uri.withAppendedPath(CONTENT_URI_FAVORITE, packetId),
				new String[] { "message_content" }, null, null, null);
		try {
			// packet_id is unique in favorites, so at most one row matches; the cursor is closed
			// even when the read throws.
			return cursor.moveToFirst() ? new Message(cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}
}
