/*
 * Static helpers that keep no state of their own. They convert between a user id and its XMPP
 * address, decode base64 text or an image file into a Bitmap, check for a connected network and
 * format a time.
 */
package com.quanebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {

	/** "42" -> "42@&lt;xmpp domain&gt;", the domain being the xmpp_domain setting. */
	public static String createXmppUserIdByUserId(String userId) {
		return userId + "@" + QuaneBexApplication.getMyApplicationContext().getString(R.string.xmpp_domain);
	}

	/** "42@domain/resource" -> "42"; an id without "@" is returned as it is. */
	public static String getUserIdFromXmppUserId(String xmppUserId) {
		int index = xmppUserId.indexOf("@");
		return index == -1 ? xmppUserId : xmppUserId.substring(0, index);
	}

	/** The picture in base64 text, or null when there is none or it doesn't decode. */
	public static Bitmap base64ToBitmap(String base64) {
		try {
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			// Bad base64 text throws inside decode and ends up here. Bytes that decode but aren't
			// an image make decodeByteArray return null.
			return null;
		}
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A device with no active network gets null here, which counts as offline, and so does a
		// network that is still connecting.
		return info != null && info.isConnected();
	}

	/** The picture at path, decoded at the smallest power-of-two scale that still covers reqWidth x reqHeight. */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, with no pixels allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The scale doubles while the next step still leaves both sides at least the requested
		// size. A 4000x3000 file for 1000x700 goes 1, 2, 4 and stops there, since 4000/8 = 500 is
		// below 1000.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static String formatDate(long millis, String pattern) {
		// A new formatter is made for each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
