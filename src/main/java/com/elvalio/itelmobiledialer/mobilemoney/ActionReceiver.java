/*
 * Reacts on the main thread to the broadcasts Connector sends after parsing a server reply,
 * copying the parsed result out of MoneyTransferActivity.sessionManager into the activity's static
 * fields and moving the screen forward. A country list leads to the input page and an amount quote
 * to the confirmation page. A transfer result is stored in the local database, then the shared
 * request state is reset and the report page is shown. Status replies only update rows already
 * stored.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class ActionReceiver extends BroadcastReceiver {

    final MoneyTransferActivity activity;

    ActionReceiver(MoneyTransferActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
        // Every action, recognised or not, first closes the shared progress dialog; actions not
        // matched below, such as bank_list_action, end here.
        Connector.progressDialog.dismiss();
        
        if (intent.getAction().equals("counrty_list_action")) {

            MoneyTransferActivity.countries = MoneyTransferActivity.sessionManager.countries;
            activity.showInputFragment();
        } else if (intent.getAction().equals("amount_action")) {

            MoneyTransferActivity.amountResult = MoneyTransferActivity.sessionManager.amountResult;
           
            // The null check and reset let a later amount reply pass without touching a dialog
            // that is already gone.
            if (ProgressHolder.progressDialog != null) {
                ProgressHolder.progressDialog.dismiss();
                ProgressHolder.progressDialog = null;
            }
            activity.showConfirmFragment();
        } else if (intent.getAction().equals("money_transfer_action")) {
            TransferDetails result = MoneyTransferActivity.sessionManager.transactionResult;
            DatabaseHelper.getInstance(context).insertMoneyTransfer(result.transactionId,
                    MoneyTransferActivity.transferRequest.recipientNumber,
                    MoneyTransferActivity.amountResult.amount, result.statusId, System.currentTimeMillis());
            // The database row is written first because it reads transferRequest and amountResult,
            // which the clear calls below empty for the next transfer.
            MoneyTransferActivity.amountResult.clear();
            MoneyTransferActivity.sessionManager.countries = null;
            MoneyTransferActivity.sessionManager.bankTypes = null;
            MoneyTransferActivity.sessionManager.amountResult = null;
            MoneyTransferActivity.sessionManager.transactionResult = null;
            MoneyTransferActivity.transferRequest.clear();
            if (ConfirmationFragment.progressDialog != null) {
                ConfirmationFragment.progressDialog.dismiss();
                ConfirmationFragment.progressDialog = null;
            }
            activity.showReportFragment();
        } else if (intent.getAction().equals("check_status_action")) {
            for (Object status : MoneyTransferActivity.sessionManager.statusList) {
                TransferDetails details = (TransferDetails) status;
                DatabaseHelper.getInstance(context).updateMoneyTransferStatus(details.transactionId, details.statusId);
            }
        }

    }
};
