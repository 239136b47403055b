// Stands in for the device address book (Android's contacts provider, authority com.android.contacts),
// serving the "addressBook" entries of StubServer.data.
package com.quanebex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (StubServer.data == null) StubServer.start();
		String[] cols = projection != null ? projection : new String[] {Phone.NUMBER, Phone.DISPLAY_NAME};
		// This stub returns every addressBook entry whatever the uri, selection or sortOrder, and
		// its insert, update and delete change nothing, unlike Android's contacts provider, which
		// filters, sorts and stores.
		MatrixCursor c = new MatrixCursor(cols);
		JSONArray a = StubServer.data.optJSONArray("addressBook");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.optJSONObject(i);
			Object[] row = new Object[cols.length];
			for (int j = 0; j < cols.length; j++) {
				if (cols[j].equals(Phone.NUMBER)) row[j] = e.optString("number");
				else if (cols[j].equals(Phone.DISPLAY_NAME)) row[j] = e.optString("name");
				else if (cols[j].equals(Phone._ID)) row[j] = i + 1;
			}
			c.addRow(row);
		}
		System.out.println("AddressBookProvider: query " + uri + " -> " + c.getCount() + " rows");
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
