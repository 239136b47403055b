/*
 * Shared base of the app's content providers. Each subclass names its tables and key columns.
 * Every query, insert, update and delete maps the uri to one of those tables, adds the key filter
 * when a row id is given, and runs against one SQLite file that all providers reach through a
 * static helper. Changes notify the uri's observers, and query cursors are registered on their
 * uri, so open lists reload after a write.
 */
package com.quanebex.androidclient.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the app's providers over the one app database. A uri's first path segment names a
 * table; a second segment selects the rows whose key column equals it, such as
 * users/&lt;userId&gt; or chat_message/&lt;_id&gt;. Observers of a uri are told of every change.
 */
abstract class TableProvider extends ContentProvider {
	/**
	 * All tables of all providers are created together on first open, so a provider's table exists
	 * even before that provider is used. The helper is at version 1 and onUpgrade is empty, so
	 * editing a statement here does not change a database file that already exists.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE, alias TEXT,"
				+ " status_message TEXT, user_status INTEGER DEFAULT 0)",
		"CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE, name TEXT,"
				+ " mobileNo TEXT, user_type INTEGER, status_message TEXT, profileImageBytes TEXT,"
				+ " profileimage_url TEXT)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT UNIQUE,"
				+ " chat_room_name TEXT, did_leave INTEGER DEFAULT 0)",
		"CREATE TABLE chat_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, packet_id TEXT,"
				+ " thread_id TEXT, message_type INTEGER, message_sender TEXT, message_recipient TEXT,"
				+ " group_id TEXT, text_message TEXT, description TEXT, message_content_type INTEGER,"
				+ " message_status INTEGER, blob_message BLOB, file_url TEXT, uploaded_file_url TEXT,"
				+ " uploaded_percentage INTEGER, file_size INTEGER, latitude REAL, longitude REAL,"
				+ " message_datetime TEXT, message_last_updated_datetime TEXT)",
		"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id TEXT UNIQUE,"
				+ " friend_id TEXT, thread_owner TEXT, is_group_chat INTEGER, read_status INTEGER,"
				+ " last_message TEXT, last_message_content_type INTEGER, last_message_direction INTEGER,"
				+ " last_updated_datetime TEXT)",
		"CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, packet_id TEXT UNIQUE,"
				+ " message_content TEXT)",
		"CREATE TABLE moments (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT UNIQUE,"
				+ " server_id TEXT, user_id TEXT, post_text TEXT, posted_datetime TEXT,"
				+ " post_last_updated_time TEXT, posted_location TEXT, post_action_requested TEXT,"
				+ " sent_status INTEGER, posted_image_url TEXT, posted_sticker_url TEXT,"
				+ " posted_video_url TEXT)",
		"CREATE TABLE likes (_id INTEGER PRIMARY KEY AUTOINCREMENT, like_id TEXT UNIQUE, post_id TEXT,"
				+ " user_id TEXT, liked_datetime TEXT, updated_datetime TEXT, post_action_requested TEXT,"
				+ " sent_status INTEGER)",
		"CREATE TABLE comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, comment_id TEXT UNIQUE,"
				+ " post_id TEXT, user_id TEXT, commented_text TEXT, comment_datetime TEXT,"
				+ " updated_datetime TEXT, post_action_requested TEXT, sent_status INTEGER)"
	};

	/**
	 * Static so the separate provider objects share one helper and therefore one database.
	 */
	private static SQLiteOpenHelper helper;
	private static Context helperContext;

	/** Each entry: {table, its key column}; a uri's first path segment is the table. */
	private final String[][] tables;

	/**
	 * Each array is {table, key column}; the order only sets the search order in table().
	 */
	TableProvider(String[]... tables) {
		this.tables = tables;
	}

	static Uri uri(String authority, String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	/**
	 * Synchronized because providers can be called on several binder threads. The helper is
	 * rebuilt only when a different application context arrives, and in one process that happens
	 * once.
	 */
	private static synchronized SQLiteDatabase database(Context context) {
		Context application = context.getApplicationContext();
		if (helperContext != application) {
			helperContext = application;
			// quanebex.db is opened, and on first open created from SCHEMA, when
			// getWritableDatabase is first called, not at this point.
			helper = new SQLiteOpenHelper(application, "quanebex.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					for (String statement : SCHEMA) {
						db.execSQL(statement);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	/**
	 * Matches the uri's first path segment against the table names. A uri with no path segment
	 * throws from get(0), and an unknown table throws IllegalArgumentException.
	 */
	private String[] table(Uri uri) {
		String path = uri.getPathSegments().get(0);
		for (String[] table : tables) {
			if (table[0].equals(path)) {
				return table;
			}
		}
		throw new IllegalArgumentException("Unknown uri " + uri);
	}

	/**
	 * Example: users/42 with selection name=? gives userId=? AND (name=?). The brackets keep an OR
	 * in the caller's selection inside the key filter. With one path segment the selection passes
	 * through unchanged.
	 */
	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String key = table(uri)[1] + "=?";
		return selection == null ? key : key + " AND (" + selection + ")";
	}

	/**
	 * Puts the key first to match the userId=? that where() puts first. Example: users/42 with
	 * args {"Bob"} gives {"42", "Bob"}, and a null or empty caller array gives {"42"}.
	 */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = database(getContext()).query(table(uri)[0], projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Registers the cursor on the uri, so a notifyChange on this uri makes the cursor's
		// observers, such as loaders, query again.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database(getContext()).insert(table(uri)[0], null, values);
		// SQLite insert reports a failure, such as a duplicate in a UNIQUE column, as -1 instead
		// of throwing. In that case no observer is told and null is returned.
		if (id == -1) {
			return null;
		}
		notifyChange(uri);
		// The returned uri ends in the new row's _id.
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Inserts the rows in one transaction and tells observers once, so that they see all or none.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database(getContext());
		db.beginTransaction();
		try {
			// table(uri) is looked up for each row, and an unknown uri throws before any commit. A
			// row that fails to insert returns -1 without throwing, so the other rows are still
			// committed and the returned count is the number of rows passed in.
			for (ContentValues row : values) {
				db.insert(table(uri)[0], null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Observers are told once, after the commit, even when values is empty.
		notifyChange(uri);
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = database(getContext()).update(table(uri)[0], values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Observers are told only when a row changed. A zero-count update, as in the
		// update-then-insert steps SmackableImp uses, therefore causes no reload.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database(getContext()).delete(table(uri)[0], where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
