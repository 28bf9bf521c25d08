package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** An adapter over a cursor whose rows stand under a header for each day of a date column. */
public abstract class CursorAdapterBase extends BaseAdapter {

	protected final Cursor cursor;
	/** For each list position, the number of headers before it. */
	protected final ArrayList sectionOffsets = new ArrayList();
	/** The header text at each header's list position. */
	protected final HashMap sectionHeaders = new HashMap();

	/**
	 * Rows on days A, A, B give header A, two rows, header B, one row: offsets [0, 1, 1, 1, 2],
	 * and a row's cursor position is its list position minus its offset. The cursor must be sorted
	 * on field, or a day gets more than one header.
	 */
	public CursorAdapterBase(Cursor cursor, String field) {
		this.cursor = cursor;
		DateFormat format = DateFormat.getDateInstance();
		String lastDay = null;
		int headers = 0;
		// moveToPosition is false past the end, so an empty cursor gives an empty list.
		for (int row = 0; cursor.moveToPosition(row); row++) {
			// field holds milliseconds; days are formatted in the default locale and time zone.
			String day = format.format(new Date(cursor.getLong(cursor.getColumnIndex(field))));
			if (!day.equals(lastDay)) {
				sectionHeaders.put(Integer.valueOf(sectionOffsets.size()), day);
				sectionOffsets.add(Integer.valueOf(headers++));
				lastDay = day;
			}
			sectionOffsets.add(Integer.valueOf(headers));
		}
	}

	@Override
	public int getCount() {
		return sectionOffsets.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 is a header, 0 a row.
		return sectionHeaders.containsKey(Integer.valueOf(position)) ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null at row positions.
		return sectionHeaders.get(Integer.valueOf(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
