/*
 * Holds the single cursor of an AsyncTaskLoader and reloads it when its table changes. Each new
 * cursor replaces the one kept in the cursor field. Replaced, cancelled or late cursors are closed
 * here. A subclass loads its cursor and passes it to registerObserver, so that a notification on
 * DatabaseHelper.getTableUri for that table reaches the loader's ForceLoadContentObserver and
 * starts a new load.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;

/** A loader of one cursor that loads again whenever the cursor's table changes. */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private Cursor cursor;

	public CursorLoaderBase(Context context) {
		super(context);
	}

	/**
	 * Call on every newly loaded cursor: the observer only hears changes notified on that table's
	 * uri, as DatabaseHelper's write methods do.
	 */
	protected final void registerObserver(Cursor cursor, String table) {
		cursor.setNotificationUri(getContext().getContentResolver(),
				DatabaseHelper.getTableUri(table));
		cursor.registerContentObserver(observer);
	}

	@Override
	public void deliverResult(Cursor data) {
		// A load that finishes after reset has no owner, so its cursor is closed instead of kept.
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		Cursor old = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The previous cursor is closed only after the new one is handed on. The identity check
		// keeps the redelivery from onStartLoading from closing the cursor it delivers.
		if (old != null && old != data && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		// takeContentChanged reports, and clears, a change seen while stopped. A first start with
		// nothing cached also loads.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancelling here sends any load in flight to onCanceled, which closes its cursor.
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
