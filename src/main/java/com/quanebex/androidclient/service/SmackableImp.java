/*
 * Turns incoming XMPP chat messages into database rows. onEvent receives group messages posted on
 * the EventBus, sends image, video, voice and location messages to AsyncFileDownloader, and stores
 * the rest directly through addChatMessageToDB. addChatMessageToDB first creates or updates the
 * message's thread row, then inserts the message row with its sender, group and coordinates; the
 * owner comes from the current Config.
 */
package com.quanebex.androidclient.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.quanebex.adapters.MyMessageType;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.chat.extension.LocationDetails;
import com.quanebex.androidclient.chat.extension.MessageContentTypeExtention;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.events.SyncGroupMessageProcessEvent;
import com.quanebex.models.FriendGroup;
import com.quanebex.models.MessageThread;
import com.quanebex.utils.AsyncFileDownloader;
import com.quanebex.utils.Utils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stores incoming chat messages and their threads. Registered on the EventBus by the
 * application, it takes the group messages that the sync fetches.
 */
public final class SmackableImp {

	/**
	 * A file message is stored once its thumbnail is fetched; any other at once.
	 */
	public void onEvent(SyncGroupMessageProcessEvent event) {
		Message message = event.message;
		// The ordinal in the content-type extension chooses the branch below.
		MessageContentTypeExtention contentType = (MessageContentTypeExtention) message.getExtension(
				MessageContentTypeExtention.ELEMENT_NAME, MessageContentTypeExtention.NAMESPACE);
		switch (contentType.getMessageContentType()) {
		case IMAGE:
		case VIDEO:
		case VOICE_RECORD:
		case LOCATION:
			// AsyncFileDownloader receives this instance and the extension, so storing these
			// messages is left to that path.
			new AsyncFileDownloader(this).downloadFile(message, contentType);
			break;
		default:
			// Stored as incoming, with message_status 1, no blob and size 0: text, group-info and
			// sticker rows need no file.
			addChatMessageToDB(MyMessageType.INCOMING_MSG.ordinal(), 1, contentType, message, null, 0);
			break;
		}
	}

	/**
	 * Stores the message and creates or updates its thread. For a group message the thread is the
	 * room's and the sender is the nickname's user id ("room@host/&lt;userId&gt;-name").
	 */
	public void addChatMessageToDB(int messageType, int messageStatus, MessageContentTypeExtention contentType,
			Message message, byte[] blobMessage, long fileSize) {
		ContentResolver contentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();
		String owner = QuaneBexApplication.getConfig().getUserId();
		// The groupchat type decides both who the sender is and which thread the row joins.
		boolean isGroupChat = message.getType() == Message.Type.groupchat;
		String from = StringUtils.parseBareAddress(message.getFrom());
		String sender = isGroupChat ? StringUtils.parseResource(message.getFrom()).replace("-name", "")
				: Utils.getUserIdFromXmppUserId(from);
		// One timestamp, in the pattern yyyy/MM/dd HH:mm:ss.SSS, stamps the thread and both
		// message time columns.
		String now = Utils.formatDate(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS");

		MessageThread thread = new MessageThread();
		thread.setThreadOwner(owner);
		thread.setFriendId(isGroupChat ? from : sender);
		thread.setGroupChat(isGroupChat);
		ContentValues threadValues = new ContentValues();
		threadValues.put("last_message", message.getBody());
		threadValues.put("last_message_content_type", contentType.getMessageContentType().ordinal());
		threadValues.put("read_status", 0);
		threadValues.put("last_message_direction", messageType);
		threadValues.put("last_updated_datetime", now);
		// Updates first, keyed by thread_id, so an existing thread gets only its last-message
		// fields. When no row matched, the identity columns are added and the same values are
		// inserted.
		if (contentResolver.update(ChatProviderNew.CONTENT_URI_THREAD, threadValues, "thread_id=?",
				new String[] { thread.getThreadId() }) == 0) {
			threadValues.put("thread_id", thread.getThreadId());
			threadValues.put("friend_id", thread.getFriendId());
			threadValues.put("is_group_chat", isGroupChat ? 1 : 0);
			threadValues.put("thread_owner", owner);
			contentResolver.insert(ChatProviderNew.CONTENT_URI_THREAD, threadValues);
		}

		// The message row reuses the thread id computed above, which ties it to its thread.
		ContentValues values = new ContentValues();
		values.put("message_type", messageType);
		values.put("message_status", messageStatus);
		values.put("packet_id", message.getPacketID());
		values.put("thread_id", thread.getThreadId());
		values.put("message_sender", sender);
		// The signed-in user is always the recipient here, including for group messages.
		values.put("message_recipient", owner);
		values.put("text_message", message.getBody());
		values.put("description", contentType.getDescription());
		values.put("message_content_type", contentType.getMessageContentType().ordinal());
		values.put("blob_message", blobMessage);
		values.put("file_size", fileSize);
		values.put("message_datetime", now);
		values.put("message_last_updated_datetime", now);
		// The group's id is looked up in the groups table by room name. With no match, group_id is
		// not put and the column stays null.
		if (isGroupChat) {
			Cursor group = contentResolver.query(UserProvider.CONTENT_URI_GROUP, new String[] { FriendGroup.DB_ID },
					FriendGroup.CHAT_ROOM_NAME + "=?", new String[] { from }, null);
			if (group.moveToFirst()) {
				values.put("group_id", group.getString(0));
			}
			group.close();
		}
		LocationDetails location = (LocationDetails) message.getExtension(LocationDetails.ELEMENT_NAME,
				LocationDetails.NAMESPACE);
		// Coordinates arrive as strings; the REAL column affinity lets SQLite store numeric text
		// as numbers.
		if (location != null) {
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
		}
		contentResolver.insert(ChatProviderNew.CONTENT_URI_CHAT, values);
		System.out.println("stored message " + message.getPacketID() + " from " + message.getFrom());
	}
}
