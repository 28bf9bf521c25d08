/*
 * Shows the transfer history list with buttons to start a new transfer or leave. It uses a loader:
 * onActivityCreated starts loader 0, onCreateLoader supplies a HistoryCursorLoader, and
 * onLoadFinished wraps the returned cursor in a TransferHistoryAdapter keyed on the date column,
 * while onLoaderReset detaches it. Each resume also hands the pending transaction ids from the
 * database to a background task.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.rupatel.R;
import com.elvalio.itelmobiledialer.util.TrackerHelper;

public final class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks
{

	private Handler handler;
    private ListView historyList;
    private DatabaseHelper dbHelper;
    private ImageButton newTransferButton;
    private ImageButton cancelButton;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
       View layoutView = inflater.inflate(R.layout.money_transfer_log, parent, false);
       dbHelper = DatabaseHelper.getInstance(getActivity());
       handler = new Handler();
       historyList = (ListView)layoutView.findViewById(R.id.money_transfer_history);
       newTransferButton = (ImageButton)layoutView.findViewById(R.id.new_money_transfer);
       newTransferButton.setOnClickListener(new NewTransferClickListener(this));
       cancelButton = (ImageButton)layoutView.findViewById(R.id.cancel_money_transfer);
       cancelButton.setOnClickListener(new CancelClickListener(this));
       return layoutView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
       super.onActivityCreated(savedInstanceState);
       // The loader is started only after the view exists, since onLoadFinished writes into
       // historyList.
       getLoaderManager().initLoader(0, null, this);
    }

	@Override
	public final void onLoaderReset(Loader entries) {
		// Removing the adapter drops the list's hold on the old cursor before the loader discards
		// it.
		historyList.setAdapter(null);
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;

		// A fresh adapter is built for each delivered cursor rather than swapping the cursor into
		// the old one.
		TransferHistoryAdapter adapter = new TransferHistoryAdapter(this, cursor, "date");
		historyList.setAdapter(adapter);
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		return new HistoryCursorLoader(this, getActivity());
	}
	@Override
	public final void onResume() {
		TrackerHelper.track();
		MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
		// Ids of transfers still pending in the database go to SendMessagesTask on every resume,
		// so this runs each time the screen returns to the foreground.
		String[] list = DatabaseHelper.getInstance(getActivity()).getPendingTransactionIds();
		new SendMessagesTask(activity, list).execute("");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
		super.onResume();
	}
	@Override
	public final void onPause() {
		super.onPause();
	}

}
