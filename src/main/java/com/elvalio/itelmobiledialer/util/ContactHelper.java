/*
 * Resolves a phone number through the contacts PhoneLookup filter and returns one column of the
 * first match, either as text for the name or parsed into a Uri for the photo.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/** Looks a number up in the phone's contacts. */
public final class ContactHelper {

	public static String getContactName(Context context, String number) {
		return lookup(context, number, PhoneLookup.DISPLAY_NAME);
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		String photo = lookup(context, number, PhoneLookup.PHOTO_URI);
		return photo == null ? null : Uri.parse(photo);
	}

	/**
	 * Null covers three cases: the contacts query throws SecurityException, it yields no cursor,
	 * or no row matches; the finally block closes any cursor that was opened.
	 */
	private static String lookup(Context context, String number, String column) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null,
					null);
		} catch (SecurityException e) {
			return null; // contacts not readable: no name to show
		}
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
