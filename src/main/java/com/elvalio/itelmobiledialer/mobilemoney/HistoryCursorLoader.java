/*
 * Loads the money-transfer log cursor from the database helper in the background for the log
 * fragment's loader.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class HistoryCursorLoader extends CursorLoaderBase
{

   final MoneyTransferLogFragment fragment;

   HistoryCursorLoader(MoneyTransferLogFragment fragment, Context context)
   {
      super(context);
      this.fragment = fragment;
   }

   @Override
   public final Cursor loadInBackground()
   {
	   DatabaseHelper dbHelper;
	   Cursor cursor = null;
		try {
			dbHelper = DatabaseHelper.getInstance(fragment.getActivity());
			cursor = dbHelper.getMoneyTransferLog();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (cursor != null) {
			// Calling getCount forces the query to run here on the loader thread rather than later
			// on the main thread.
			cursor.getCount();
			registerObserver(cursor, DatabaseHelper.MONEY_TRANSFER_TABLE);
		}

		return cursor;
   }

}
