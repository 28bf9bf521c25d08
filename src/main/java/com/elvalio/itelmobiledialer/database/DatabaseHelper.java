/*
 * A process-wide SQLite helper for two tables, the money-transfer log and the chat messages, at
 * schema version 1. Every write method ends with notifyChange on the table's uri from getTableUri.
 * Cursors registered through CursorLoaderBase.registerObserver listen on that uri, so their
 * loaders reload after each insert or update.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public final class DatabaseHelper extends SQLiteOpenHelper {

	public static final String MONEY_TRANSFER_TABLE = "money_transfer";
	public static final String MESSAGE_TABLE = "messages";

	private static DatabaseHelper instance = null;
	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, "itelmobiledialer.db", null, 1);
		this.context = context;
	}

	/**
	 * Synchronized so concurrent first calls build one instance. The application context keeps the
	 * singleton from holding an activity.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/** The uri that a table's observers listen on: every write to the table notifies it. */
	public static Uri getTableUri(String table) {
		return Uri.parse("content://com.elvalio.itelmobiledialer.rupatel/" + table);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created.
		db.execSQL("CREATE TABLE " + MONEY_TRANSFER_TABLE + " (transactionid INTEGER, number TEXT,"
				+ " amount TEXT, status INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE " + MESSAGE_TABLE + " (callid TEXT, number TEXT, body TEXT,"
				+ " file_path TEXT, type INTEGER, read_state INTEGER, duration INTEGER,"
				+ " date INTEGER, status INTEGER DEFAULT 0)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public final Cursor getMoneyTransferLog() {
		// Newest rows first, by the date column.
		return getReadableDatabase().query(MONEY_TRANSFER_TABLE, null, null, null, null, null,
				"date DESC");
	}

	public final String[] getPendingTransactionIds() {
		Cursor cursor = getReadableDatabase().query(MONEY_TRANSFER_TABLE,
				new String[] { "transactionid" }, "status NOT IN (0, 1)", null, null, null, null);
		// The array is sized from getCount. A fresh cursor sits before its first row, so
		// moveToNext visits row 0 first and i follows the rows.
		String[] ids = new String[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			ids[i] = cursor.getString(0);
		}
		cursor.close();
		return ids;
	}

	public final void insertMoneyTransfer(String transactionId, String number, String amount,
			String status, long date) {
		ContentValues values = new ContentValues();
		values.put("transactionid", transactionId);
		values.put("number", number);
		values.put("amount", amount);
		// The status arrives as text. The column's INTEGER affinity makes SQLite store numeric
		// text such as "2" as the integer 2, which the NOT IN (0, 1) filter compares.
		values.put("status", status);
		values.put("date", date);
		getWritableDatabase().insert(MONEY_TRANSFER_TABLE, null, values);
		notifyChange(MONEY_TRANSFER_TABLE);
	}

	public final void updateMoneyTransferStatus(String transactionId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Updates every row with that transaction id. When none matches nothing changes, but
		// observers are still notified.
		getWritableDatabase().update(MONEY_TRANSFER_TABLE, values, "transactionid = ?",
				new String[] { transactionId });
		notifyChange(MONEY_TRANSFER_TABLE);
	}

	public final void insertMessage(ChatMessage message) {
		ContentValues values = new ContentValues();
		values.put("callid", message.callId);
		// The sender goes in the number column. The status column takes its default 0 on insert.
		values.put("number", message.from);
		values.put("body", message.body);
		values.put("file_path", message.filePath);
		values.put("type", message.type);
		values.put("read_state", message.readState);
		values.put("duration", message.duration);
		values.put("date", message.timestamp);
		getWritableDatabase().insert(MESSAGE_TABLE, null, values);
		notifyChange(MESSAGE_TABLE);
	}

	public final void updateStatus(String callId, short status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDatabase().update(MESSAGE_TABLE, values, "callid = ?", new String[] { callId });
		notifyChange(MESSAGE_TABLE);
	}

	private void notifyChange(String table) {
		// A null observer argument notifies every observer registered on the uri.
		context.getContentResolver().notifyChange(getTableUri(table), null);
	}
}
