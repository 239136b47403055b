/*
 * Runs a full sync of the user's own posts through MomentSyncManager and checks what ends up in
 * the moment, like, comment and user providers and in the download folders on external storage.
 * Each test calls sync() and then reads rows back with value and count. To mimic changes on the
 * server, a missing file or a bad login, the tests edit StubServer.data, StubServer.files or the
 * stored password before a sync.
 */
package com.quanebex;

import static com.quanebex.start.StartApp.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.quanebex.androidclient.data.MomentProvider;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.moments.MomentSyncManager;
import com.quanebex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public final class MomentSyncTest extends AppCase {

	private void sync() throws Exception {
		// join() waits for the sync to finish, so the assertions see its final state rather than a
		// partly written one.
		new MomentSyncManager(app).syncMyPostsFromServer().join();
	}

	private String post(String postId, String column) {
		// Reads one column of the moment row with this post_id; the tests treat a null result as
		// meaning the row is absent.
		return value(MomentProvider.CONTENT_URI_MOMENT, column, "post_id=?", postId);
	}

	private static void assertDownloaded(String folder, String name, String served) throws Exception {
		// Expects the file at shamdownloads/<folder>/<name> under external storage, byte for byte
		// equal to the stub's file named served; for thumbnails the two names differ.
		File file = new File(Environment.getExternalStorageDirectory(), "shamdownloads/" + folder + "/" + name);
		assertArrayEquals(StubServer.files.get(served), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void myPostsLikesAndCommentsAreStoredWithTheirUsersAndFiles() throws Exception {
		sync();
		assertEquals(3, count(MomentProvider.CONTENT_URI_MOMENT));
		assertEquals("A day at the beach", post("100-post-1", "post_text"));
		// A post with several images keeps them in this one column as a list separated by a comma
		// and a space.
		assertEquals("photo1.png, photo2.png", post("100-post-1", "posted_image_url"));
		assertEquals("sticker1.png", post("100-post-2", "posted_sticker_url"));
		assertEquals("clip2.mp4", post("100-post-3", "posted_video_url"));
		assertDownloaded("moments", "photo2.png", "photo2.png");
		assertDownloaded("moments", "clip2.mp4", "clip2.mp4");

		assertEquals(3, count(MomentProvider.CONTENT_URI_LIKE));
		assertEquals("100-post-1", value(MomentProvider.CONTENT_URI_LIKE, "post_id", "like_id=?", "like-2"));
		assertEquals(2, count(MomentProvider.CONTENT_URI_COMMENT));
		assertEquals("Cool video", value(MomentProvider.CONTENT_URI_COMMENT, "commented_text", "comment_id=?", "comment-2"));
		assertEquals("Carol", value(UserProvider.CONTENT_URI_USER, "name", "userId=?", "104"));
		// Thumbnails are saved under the user's id, so 104.jpg must match carol.png and the
		// poster's own thumbnail, 100.jpg, must match maya.png.
		assertDownloaded("thumbnails", "104.jpg", "carol.png");
		assertDownloaded("thumbnails", "100.jpg", "maya.png");
	}

	@Test
	public void aLaterSyncAppliesUpdatesAndDeletes() throws Exception {
		sync();
		// Changing the stub's data in place lets the second sync see edits on the server: the
		// first post becomes an UPDATE with new text, the second a DELETE, and the first comment a
		// DELETE.
		JSONObject edited = StubServer.data.getJSONArray("posts").getJSONObject(0);
		edited.put("actionRequested", "UPDATE").put("postText", "Edited text");
		StubServer.data.getJSONArray("posts").getJSONObject(1).put("actionRequested", "DELETE");
		StubServer.data.getJSONArray("comments").getJSONObject(0).put("actionRequested", "DELETE");
		sync();

		assertEquals("Edited text", post("100-post-1", "post_text"));
		assertEquals("UPDATE", post("100-post-1", "post_action_requested"));
		// The deleted post leaves no row, so its own post_id reads back as null and the moment
		// count drops from 3 to 2; the likes were not changed, so their count stays at 3.
		assertNull(post("100-post-2", "post_id"));
		assertEquals(2, count(MomentProvider.CONTENT_URI_MOMENT));
		assertNull(value(MomentProvider.CONTENT_URI_COMMENT, "comment_id", "comment_id=?", "comment-1"));
		assertEquals(3, count(MomentProvider.CONTENT_URI_LIKE));
	}

	@Test
	public void aThumbnailThatFailedIsFetchedByTheNextSync() throws Exception {
		// Removing carol.png makes the first sync's thumbnail fetch fail; the finally block puts
		// it back even if sync throws, so the second sync can fetch it.
		byte[] carol = StubServer.files.remove("carol.png");
		try {
			sync();
		} finally {
			StubServer.files.put("carol.png", carol);
		}
		sync();
		assertDownloaded("thumbnails", "104.jpg", "carol.png");
	}

	@Test
	public void aWrongPasswordStoresNothing() throws Exception {
		// commit() writes the wrong password at once, before the sync reads it, so the server
		// refuses the login and the sync stores no moments or likes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferenceConstants.PASSWORD, "wrong").commit();
		sync();
		assertEquals(0, count(MomentProvider.CONTENT_URI_MOMENT));
		assertEquals(0, count(MomentProvider.CONTENT_URI_LIKE));
		assertEquals(1, count(UserProvider.CONTENT_URI_USER));
	}
}
