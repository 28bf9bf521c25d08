package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.rupatel.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {

	private MoneyTransferLogFragment reportFragment;
	private ProgressHolder inputFragment;
	private ConfirmationFragment confirmFragment;
	private BroadcastReceiver resultReceiver = new ActionReceiver(this);
	private ConnectAndLoadTask countryListTask = new ConnectAndLoadTask(this);
	private ConnectTask amountTask = new ConnectTask(this);
	public static Connector sessionManager;								// this is for maintaining socket connection
	public static TopUpAmountResult transferHelper;
	public static TransferDetails2 syncHelper;
	Handler handler;
	public static ArrayList transferList;
	
	public final void showReportFragment() {
		this.b().a().b(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment").b();
	}
	public final void showInputFragment() {
		this.b().a().b(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment").b();
	}
	public final void showConfirmFragment() {
		this.b().a().b(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment").b();
	}
	public final void startCountryListTask() {
		countryListTask.execute();
	}
	public final void startAmountTask() {
		amountTask.execute();
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		sessionManager = Connector.getInstance(this);
		transferHelper = new TopUpAmountResult();
		syncHelper = new TransferDetails2();
		handler = new Handler();
		transferList = new ArrayList();
		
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
		intentFilter.addAction("counrty_list_action");
		intentFilter.addAction("amount_action");
		intentFilter.addAction("money_transfer_action");
		registerReceiver(resultReceiver, intentFilter);
	}
}
