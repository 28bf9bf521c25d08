package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ActionReceiver extends BroadcastReceiver {

    final MoneyTransferActivity activity;

    ActionReceiver(MoneyTransferActivity transferactivity) {
        super();
        activity = transferactivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
        Connector.progressDialog.dismiss();
        
        if (intent.getAction().equals("counrty_list_action")) {

            MoneyTransferActivity.transferList = MoneyTransferActivity.sessionManager.countries;
            activity.showInputFragment();
        } else if (intent.getAction().equals("amount_action")) {

            MoneyTransferActivity.transferHelper = MoneyTransferActivity.sessionManager.amountResult;
           
            if (ProgressHolder.progressDialog != null) {
                ProgressHolder.progressDialog.dismiss();
                ProgressHolder.progressDialog = null;
            }
            activity.showConfirmFragment();
        } else if (intent.getAction().equals("money_transfer_action")) {
            MoneyTransferActivity.transferHelper.clear();
            MoneyTransferActivity.sessionManager.countries = null;
            MoneyTransferActivity.sessionManager.bankTypes = null;
            MoneyTransferActivity.sessionManager.amountResult = null;
            MoneyTransferActivity.sessionManager.transactionResult = null;
            MoneyTransferActivity.syncHelper.clear();
            if (ConfirmationFragment.progressDialog != null) {
                ConfirmationFragment.progressDialog.dismiss();
                ConfirmationFragment.progressDialog = null;
            }
            activity.showReportFragment();
        }

    }
};
