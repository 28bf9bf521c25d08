/*
 * Sends the transfer confirmation off the main thread, connecting first if needed, using
 * Connector.sessionKey and the recipient, transaction number, cost, amount and country held in
 * MoneyTransferActivity's shared state. The reply is not read here; it comes back through
 * ReaderThread and reaches ActionReceiver as money_transfer_action. If no connection can be made,
 * the dialog is closed and a toast is posted through the fragment's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class TransferTask extends AsyncTask {
    final ConfirmationFragment fragment;

    private TransferTask(ConfirmationFragment fragment) {
        super();
        this.fragment = fragment;
    }

    TransferTask(ConfirmationFragment fragment, byte b) {
        this(fragment);
    }

    @Override
    protected final Object doInBackground(Object... args) {

        if (!MoneyTransferActivity.sessionManager.isConnected()) {
            MoneyTransferActivity.sessionManager.connect();
        }

        if (MoneyTransferActivity.sessionManager.isConnected()) {
            TopUpProtocol.sendMessageWith6Params(MoneyTransferActivity.sessionManager.getSocket(),
                    Connector.sessionKey, MoneyTransferActivity.transferRequest.recipientNumber,
                    MoneyTransferActivity.amountResult.transactionNumber,
                    MoneyTransferActivity.amountResult.cost, MoneyTransferActivity.amountResult.amount,
                    MoneyTransferActivity.transferRequest.country);
        } else {
            Connector.progressDialog.dismiss();
            fragment.handler.post(new TransferFailedToast(this));

        }
        return null;
    }
}
