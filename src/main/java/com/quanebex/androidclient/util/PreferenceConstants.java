/*
 * Key names read by MainActivity and QuaneBexApplication.Config, and a static flag that the
 * application updates on connectivity broadcasts.
 */
package com.quanebex.androidclient.util;

/**
 * Keys of the default SharedPreferences, and the connectivity flag the application keeps.
 */
public final class PreferenceConstants {
	/** True until the first contact sync has filled the roster. */
	public static final String INITIAL_CONTACT_SYNC = "initial_contact_sync";
	/** The signed-in user's details, written at sign-in. */
	public static final String USER_ID = "user_id";
	/**
	 * MOBILE_NO and PASSWORD are the values the moment sync sends as form fields.
	 */
	public static final String MOBILE_NO = "mobile_no";
	public static final String PASSWORD = "password";

	/** Kept equal to the connectivity state by QuaneBexApplication. */
	public static boolean CONNECTED_TO_NETWORK;
}
