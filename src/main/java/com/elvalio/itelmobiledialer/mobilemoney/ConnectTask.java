/*
 * Opens the shared connection if needed, off the main thread, and sends the basic request carrying
 * Connector.userId. The reply is not read here but arrives through ReaderThread and
 * Connector.handleResponse. Without a connection it closes the progress dialog and posts a toast
 * via the activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ConnectTask extends AsyncTask {

    final MoneyTransferActivity activity;

    private ConnectTask(MoneyTransferActivity host) {
        super();
        this.activity = host;
    }

    ConnectTask(MoneyTransferActivity host, byte b) {
        this(host);
    }

    @Override
    protected final Object doInBackground(Object... args) {

        if (!MoneyTransferActivity.sessionManager.isConnected()) {
            MoneyTransferActivity.sessionManager.connect();
        }

        if (MoneyTransferActivity.sessionManager.isConnected()) {
            TopUpProtocol.sendMessage(MoneyTransferActivity.sessionManager.getSocket(),
                    Connector.userId);
        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new ConnectionClosedToast2(this));

        }

        return null;
    }
}
