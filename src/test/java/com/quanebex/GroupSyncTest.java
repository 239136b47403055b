/*
 * Tests of the group sync jobs and the handling of group messages. connect registers a
 * StartApp.Connection on the default EventBus so it records room joins and posted invitations, so
 * it must be registered before a job runs. AppCase clears the bus after each test. Jobs run either
 * through the application's job manager, with waitFor polling the results, or directly through
 * onRun on the test thread. message and thumbnail read back what was stored: one chat column by
 * packet_id, and a thumbnail file under shamdownloads/thumbnails.
 */
package com.quanebex;

import static com.quanebex.start.StartApp.count;
import static com.quanebex.start.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.chat.extension.MessageContentTypeExtention;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.events.SyncGroupMessageProcessEvent;
import com.quanebex.jobs.SyncGroupDetailsJob;
import com.quanebex.jobs.SyncInvitationsJob;
import com.quanebex.start.StartApp;
import com.quanebex.stubs.StubServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public final class GroupSyncTest extends AppCase {

	private StartApp.Connection connect() {
		StartApp.Connection connection = new StartApp.Connection();
		EventBus.getDefault().register(connection);
		return connection;
	}

	private String message(String packetId, String column) {
		return value(ChatProviderNew.CONTENT_URI_CHAT, column, "packet_id=?", packetId);
	}

	private static byte[] thumbnail(String name) throws Exception {
		return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "shamdownloads/thumbnails/" + name).toPath());
	}

	@Test
	public void missedGroupMessagesAreStoredThenTheRoomsRejoined() throws Exception {
		StartApp.joinGroups();
		final StartApp.Connection connection = connect();
		QuaneBexApplication.getJobManager().addJob(new SyncGroupDetailsJob());

		// waitFor needs both conditions, two joins and seven stored messages, before the
		// assertions run.
		waitFor(() -> connection.joins == 2 && count(ChatProviderNew.CONTENT_URI_CHAT) == 7);
		assertEquals(7, count(ChatProviderNew.CONTENT_URI_CHAT));
		assertEquals("Looks great", message("pkt-201-3", "text_message"));
		assertEquals("201", message("pkt-201-3", "group_id"));
		assertEquals("100", message("pkt-201-3", "message_sender"));
		// File messages store the thumbnail bytes as their blob, and the file's length on
		// StubServer as file_size.
		assertArrayEquals(thumbnail("beach.png"), blob(ChatProviderNew.CONTENT_URI_CHAT, "blob_message", "packet_id=?", "pkt-201-2"));
		assertEquals(String.valueOf(StubServer.files.get("beach.png").length), message("pkt-201-2", "file_size"));
		assertEquals("40.7829", message("pkt-202-2", "latitude"));
		assertArrayEquals(thumbnail("clip1.jpg"), blob(ChatProviderNew.CONTENT_URI_CHAT, "blob_message", "packet_id=?", "pkt-202-3"));
		assertEquals("202", message("pkt-202-3", "group_id"));
		// the video is streamed, with no length given
		assertEquals("-1", message("pkt-202-3", "file_size"));
	}

	@Test
	public void onlyTheNewestGroupSyncJobSyncs() throws Throwable {
		StartApp.joinGroups();
		StartApp.Connection connection = connect();
		SyncGroupDetailsJob older = new SyncGroupDetailsJob();
		// Just creating a newer job makes the older one sync nothing: no joins, and the chat table
		// keeps its 2 rows.
		new SyncGroupDetailsJob();

		older.onRun();
		assertEquals(0, connection.joins);
		assertEquals(2, count(ChatProviderNew.CONTENT_URI_CHAT));
	}

	@Test
	public void invitationsToGroupsNotYetJoinedArePosted() throws Exception {
		StartApp.joinGroups();
		final StartApp.Connection connection = connect();
		QuaneBexApplication.getJobManager().addJob(new SyncInvitationsJob());

		waitFor(() -> !connection.invitations.isEmpty());
		// The short sleep gives any further posting time to arrive before the list must hold
		// exactly one invitation.
		Thread.sleep(200);
		assertEquals(Arrays.asList("203 103@chat.example"), connection.invitations);
	}

	@Test
	public void invitationsWithNoGroupsAskForAllAndARefusalPostsNone() throws Throwable {
		StartApp.Connection connection = connect();
		// Without joinGroups the job asks for every group, so group 202 shows here, while the test
		// above got only 203.
		new SyncInvitationsJob().onRun();
		assertEquals(Arrays.asList("202 104@chat.example", "203 103@chat.example"), connection.invitations);

		connection.invitations.clear();
		// USER_ID "999" gets the request refused, and no invitation is posted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferenceConstants.USER_ID, "999").commit();
		new SyncInvitationsJob().onRun();
		assertEquals(Arrays.asList(), connection.invitations);
	}

	@Test
	public void incomingFileMessageIsStoredWithItsThumbnailAndSize() throws Exception {
		StartApp.joinGroups();
		Message message = new Message();
		message.setPacketID("pkt-new");
		message.setType(Message.Type.groupchat);
		// The from address names the room, and after the slash a resource starting with the sender
		// id; the message is stored with sender "101" and group "201".
		message.setFrom("friends@conference.chat.example/101-name");
		message.setBody("http://static.upload.example/upload/photo1.png");
		message.addExtension(new MessageContentTypeExtention("1", "photo1.png"));
		// Processing runs off the test thread, so the test waits until the row's _id appears.
		EventBus.getDefault().post(new SyncGroupMessageProcessEvent(message));

		waitFor(() -> message("pkt-new", "_id") != null);
		assertArrayEquals(thumbnail("photo1.png"), blob(ChatProviderNew.CONTENT_URI_CHAT, "blob_message", "packet_id=?", "pkt-new"));
		assertEquals(String.valueOf(StubServer.files.get("photo1.png").length), message("pkt-new", "file_size"));
		assertEquals("201", message("pkt-new", "group_id"));
		assertEquals("101", message("pkt-new", "message_sender"));
	}
}
