/*
 * Robolectric tests of file upload, preview download and image loading against StubServer. send
 * writes bytes to photo.png on external storage and passes the path to AsyncFileUploader. The
 * uploader writes the chat and thread rows before returning, then uploads in the background, and
 * the tests poll the chat row for recipient 101 until uploaded_file_url or uploaded_percentage
 * changes. Preview tests build PreviewActivity or PreviewFileDownloadManager against a stored
 * message row and BEACH. The image tests read custom URI schemes through the ImageLoader
 * singleton.
 */
package com.quanebex;

import static com.quanebex.start.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanebex.activity.PreviewActivity;
import com.quanebex.activity.PreviewFileListener;
import com.quanebex.androidclient.R;
import com.quanebex.androidclient.chat.extension.MessageContentTypeProvider.MessageContentType;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.stubs.StubServer;
import com.quanebex.utils.AsyncFileUploader;
import com.quanebex.utils.PreviewFileDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public final class FilesTest extends AppCase {
	/** Held while they run, as the screens that start them hold them. */
	private final AsyncFileUploader uploader = new AsyncFileUploader();
	/**
	 * Kept in a field so every manager stays referenced until the test ends.
	 */
	private final List<PreviewFileDownloadManager> downloads = new ArrayList<PreviewFileDownloadManager>();

	private static byte[] media(String name) throws Exception {
		// The relative path resolves against the directory the tests run from.
		return Files.readAllBytes(new File("stubs/media/" + name).toPath());
	}

	private static String base64(String name) throws Exception {
		return Base64.encodeToString(media(name), Base64.DEFAULT);
	}

	private String chat(String column) {
		// Returns the first matching row, so each test writes only one chat row for recipient 101.
		return value(ChatProviderNew.CONTENT_URI_CHAT, column, "message_recipient=?", "101");
	}

	private File send(String senderId, boolean isGroupChat, byte[] content) throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
		Files.write(image.toPath(), content);
		uploader.upload(app, image.getAbsolutePath(), senderId, "101", isGroupChat, MessageContentType.IMAGE,
				"a photo", false, null, null);
		return image;
	}

	@Test
	public void sentImageIsUploadedAndItsAddressWrittenBack() throws Exception {
		File image = send("100", false, media("photo1.png"));
		// The thread id joins sender and recipient, "100" and "101" giving "100_101". Its last
		// message is the image label string, not the caption.
		assertEquals(app.getString(R.string.thread_label_image),
				value(ChatProviderNew.CONTENT_URI_THREAD, "last_message", "thread_id=?", "100_101"));
		// The image bytes are in the chat row already, before the upload has finished.
		assertTrue(blob(ChatProviderNew.CONTENT_URI_CHAT, "blob_message", "message_recipient=?", "101").length > 0);

		waitFor(() -> chat("uploaded_file_url") != null);
		String url = chat("uploaded_file_url");
		// "100" marks a finished upload; the failure tests expect "9999", with the URL set to
		// "failed".
		assertEquals("100", chat("uploaded_percentage"));
		assertTrue(url, url.startsWith("http://static.upload.example/upload/"));
		// Fetching the stored URL checks that StubServer serves exactly the bytes that were sent.
		try (InputStream served = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(image.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void uploadTheServerRefusesMarksTheMessageFailed() throws Exception {
		// Sender "999" gets the upload refused, so the row is marked failed.
		send("999", false, media("photo1.png"));
		waitFor(() -> "9999".equals(chat("uploaded_percentage")));
		assertEquals("failed", chat("uploaded_file_url"));
	}

	@Test
	public void uploadAnsweredWithAFailureStatusMarksTheMessageFailed() throws Exception {
		// An empty file is uploaded but answered with a failure status, and ends in the same state
		// as a refusal.
		send("100", false, new byte[0]);
		waitFor(() -> "9999".equals(chat("uploaded_percentage")));
		assertEquals("failed", chat("uploaded_file_url"));
	}

	@Test
	public void fileSentToAGroupStartsAGroupThread() throws Exception {
		send("100", true, media("photo1.png"));
		// A group send puts "group_" before the recipient, giving thread id "100_group_101", and
		// stores is_group_chat as "1".
		assertEquals("1", value(ChatProviderNew.CONTENT_URI_THREAD, "is_group_chat", "thread_id=?", "100_group_101"));
		waitFor(() -> chat("uploaded_file_url") != null);
	}

	private Activity preview(Uri message, String fileUrl) {
		// The inserted row's last path segment goes in as EXTRA_MESSAGE_ID, next to the row URI as
		// data.
		Intent intent = new Intent(app, PreviewActivity.class).setData(message)
				.putExtra(PreviewActivity.EXTRA_FILE_URL, fileUrl)
				.putExtra(PreviewActivity.EXTRA_MESSAGE_ID, message.getLastPathSegment());
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
	}

	private static final String BEACH = "http://static.upload.example/upload/beach.png";

	@Test
	public void previewDownloadsTheFileOnceAndShowsIt() throws Exception {
		final Uri message = insert(ChatProviderNew.CONTENT_URI_CHAT, "packet_id", "pkt-file", "message_recipient", "101");
		// A one-element array lets the lambdas read the view, which the second preview replaces.
		final ImageView[] image = new ImageView[1];
		image[0] = (ImageView) preview(message, BEACH).findViewById(R.id.preview_image);
		waitFor(() -> image[0].getDrawable() != null);
		// The download is saved under shamdownloads on external storage as beach.png.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "shamdownloads/beach.png");
		assertArrayEquals(media("beach.png"), Files.readAllBytes(downloaded.toPath()));
		// A finished download also sets the message's uploaded_percentage to "100".
		assertEquals("100", chat("uploaded_percentage"));

		// With beach.png removed from StubServer, the second preview can show only the file
		// already downloaded. The finally block puts it back, because AppCase resets data but not
		// files.
		byte[] served = StubServer.files.remove("beach.png");
		try {
			image[0] = (ImageView) preview(message, BEACH).findViewById(R.id.preview_image);
			assertNotNull(image[0].getDrawable());
		} finally {
			StubServer.files.put("beach.png", served);
		}
	}

	@Test
	public void previewAskedAgainWhileDownloadingGetsTheWholeFile() throws Exception {
		Uri message = insert(ChatProviderNew.CONTENT_URI_CHAT, "packet_id", "pkt-file", "message_recipient", "101");
		final List<byte[]> completed = new ArrayList<byte[]>();
		PreviewFileListener listener = new PreviewFileListener() {
			public void onFileDownloadComplete(File downloadedFile) {
				try {
					completed.add(Files.readAllBytes(downloadedFile.toPath()));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			public void onFileDownloadStatusChange(int newstatus) {
			}
		};
		// Two managers start the same file for the same message before either finishes. Each
		// listener call must see the full bytes, not a file still being written.
		for (int i = 0; i < 2; i++) {
			downloads.add(new PreviewFileDownloadManager(listener));
			downloads.get(i).downloadFile(BEACH, message, message.getLastPathSegment());
		}
		waitFor(() -> completed.size() == 2);
		for (byte[] file : completed) {
			assertArrayEquals(media("beach.png"), file);
		}
	}

	@Test
	public void previewOfAFileAddressWithoutHttpOpens() {
		Uri message = insert(ChatProviderNew.CONTENT_URI_CHAT, "packet_id", "pkt-file", "message_recipient", "101");
		// A plain path with no http prefix, not written in this test; only the opening of the
		// screen is checked.
		File sent = new File(Environment.getExternalStorageDirectory(), "photo.png");
		assertNotNull(preview(message, sent.getAbsolutePath()).findViewById(R.id.preview_image));
	}

	private static void assertColor(int expected, Bitmap bitmap) {
		// Samples the centre pixel and lets each channel differ by at most 7, so small colour
		// shifts from decoding or scaling still pass.
		int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void imagesLoadFromTheAppsOwnData() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		Bitmap maya = BitmapFactory.decodeByteArray(media("maya.png"), 0, media("maya.png").length);
		assertColor(maya.getPixel(24, 24), loader.loadImageSync("user_img://100"));

		insert(ChatProviderNew.CONTENT_URI_CHAT, "packet_id", "pkt-img", "blob_message", media("photo1.png"));
		Bitmap fromMessage = loader.loadImageSync("msg_img://pkt-img");
		// photo1.png is 160 by 120 and photo2.png is 120 by 160, so the sizes show which source
		// each scheme read.
		assertEquals(160, fromMessage.getWidth());
		assertEquals(120, fromMessage.getHeight());

		Bitmap fromBytes = loader.loadImageSync("image_bytes://" + base64("photo2.png"));
		assertEquals(120, fromBytes.getWidth());
		assertEquals(160, fromBytes.getHeight());

		insert(Uri.parse("content://" + ChatProviderNew.AUTHORITY + "/favorites"), "packet_id", "pkt-fav",
				"message_content", base64("sticker1.png"));
		assertEquals(64, loader.loadImageSync("favorites_img://pkt-fav").getWidth());
	}

	@Test
	public void aUserWithNoPictureGetsTheDefaultAvatar() {
		insert(UserProvider.CONTENT_URI_USER, "userId", "105", "name", "Nobody");
		Bitmap avatar = BitmapFactory.decodeResource(app.getResources(), 2130837916);
		assertColor(avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2),
				ImageLoader.getInstance().loadImageSync("user_img://105"));
	}
}
