/*
 * Process-wide state. onCreate stores the instance for the static getters, sets up the image
 * loader with DBImageDownloader, creates the job manager, registers SmackableImp on the EventBus
 * and keeps the connectivity flag current through a broadcast receiver. The static getters work
 * only after onCreate has run.
 */
package com.quanebex.androidclient;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;
import com.quanebex.androidclient.service.SmackableImp;
import com.quanebex.androidclient.util.PreferenceConstants;
import com.quanebex.utils.DBImageDownloader;
import com.quanebex.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * The application: holds the signed-in user's settings, the image loader, the job manager and
 * the connectivity flag.
 */
public class QuaneBexApplication extends Application {
	/**
	 * Set in onCreate; getMyApplicationContext, getConfig and getJobManager all go through it and
	 * are null-based before then.
	 */
	private static QuaneBexApplication instance;
	private JobManager jobManager;

	/**
	 * The signed-in user, as stored in the default SharedPreferences at sign-in.
	 */
	public static final class Config {
		public final String jabberID;
		private final SharedPreferences preferences;

		Config(SharedPreferences preferences) {
			this.preferences = preferences;
			String userId = getUserId();
			// jabberID is fixed when the Config is built, while the getters read the preferences
			// on every call; it stays null when no user id is stored.
			jabberID = userId == null ? null : Utils.createXmppUserIdByUserId(userId);
		}

		public String getUserId() {
			return preferences.getString(PreferenceConstants.USER_ID, null);
		}

		public String getMobileNo() {
			return preferences.getString(PreferenceConstants.MOBILE_NO, null);
		}

		public String getPassword() {
			return preferences.getString(PreferenceConstants.PASSWORD, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new DBImageDownloader(this)).build());
		jobManager = new JobManager(this);
		// From here on, events posted on the default bus that SmackableImp has onEvent methods
		// for, such as SyncGroupMessageProcessEvent, reach it.
		EventBus.getDefault().register(new SmackableImp());

		// Set once here so the flag has a value before any connectivity broadcast arrives; the
		// receiver below refreshes it on each change.
		PreferenceConstants.CONNECTED_TO_NETWORK = Utils.isInternetAvailable(this);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PreferenceConstants.CONNECTED_TO_NETWORK = Utils.isInternetAvailable(context);
				System.out.println("connected to network: " + PreferenceConstants.CONNECTED_TO_NETWORK);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static Context getMyApplicationContext() {
		return instance;
	}

	public static Config getConfig() {
		// Builds a new Config on every call, so callers see the current preferences; the user id
		// is null until one is stored.
		return new Config(PreferenceManager.getDefaultSharedPreferences(instance));
	}

	public static JobManager getJobManager() {
		return instance.jobManager;
	}
}
