package com.quanebex.moments;

import android.content.ContentResolver;
import android.content.Context;

import com.quanebex.androidclient.QuaneBexApplication;

/**
 * Syncs the signed-in user's moments (posts, likes, comments) from the app server.
 */
public final class MomentSyncManager {
	final Context context;
	final ContentResolver contentResolver;

	public MomentSyncManager(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
	}

	/**
	 * Runs the sync on a thread of its own and returns that thread.
	 */
	public Thread syncMyPostsFromServer() {
		QuaneBexApplication.Config config = QuaneBexApplication.getConfig();
		Thread thread = new Thread(new MomentSyncManager$5(this, config.getMobileNo(), config.getPassword()),
				"moment-sync");
		thread.start();
		return thread;
	}
}
