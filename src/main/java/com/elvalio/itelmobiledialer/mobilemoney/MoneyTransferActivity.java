/*
 * Hosts the mobile-money screens and owns the state they share. onCreate sets up the static
 * session connector from saved preferences, along with fresh result and request objects and the
 * country list. It then builds the log, input and confirmation fragments once and shows the log.
 * The show methods swap one of those fragment instances into the single container, and the start
 * methods launch the country-list and amount tasks. Results come back as broadcasts caught by a
 * receiver registered in onResume.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.rupatel.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {

	private MoneyTransferLogFragment reportFragment;
	private ProgressHolder inputFragment;
	private ConfirmationFragment confirmFragment;
	private BroadcastReceiver resultReceiver = new ActionReceiver(this);
	private ConnectAndLoadTask countryListTask;
	private ConnectTask amountTask;
	public static Connector sessionManager;								// this is for maintaining socket connection
	public static TopUpAmountResult amountResult;
	public static TransferDetails2 transferRequest;
	Handler handler;
	public static ArrayList countries;
	
	public final void showReportFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment").commit();
	}
	public final void showInputFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment").commit();
	}
	public final void showConfirmFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment").commit();
	}
	/**
	 * Each call creates a new task because an AsyncTask instance can be executed only once.
	 */
	public final void startCountryListTask() {
		countryListTask = new ConnectAndLoadTask(this, (byte) 0);
		countryListTask.execute();
	}
	public final void startAmountTask() {
		amountTask = new ConnectTask(this, (byte) 0);
		amountTask.execute();
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		sessionManager = Connector.getInstance(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing preferences fall back to empty strings and port 0, so the connector still
		// receives values on first launch.
		Connector.configure(settings.getString("user_id", ""), settings.getString("auth_info", ""),
				settings.getString("money_transfer_host", ""), settings.getInt("money_transfer_port", 0));
		amountResult = new TopUpAmountResult();
		transferRequest = new TransferDetails2();
		handler = new Handler();
		countries = new ArrayList();
		
		this.setContentView(R.layout.money_transfer_container);
		reportFragment = new MoneyTransferLogFragment();
		inputFragment = new ProgressHolder();
		confirmFragment = new ConfirmationFragment();
		showReportFragment();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(resultReceiver);
	}
	@Override protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// These action strings must match exactly what the senders broadcast, spelling included.
		intentFilter.addAction("counrty_list_action");
		intentFilter.addAction("amount_action");
		intentFilter.addAction("money_transfer_action");
		intentFilter.addAction("check_status_action");
		registerReceiver(resultReceiver, intentFilter);
	}
}
