/*
 * On a background thread, makes sure the shared connection is open and then asks the activity to
 * start its amount request. If connecting fails, it closes the progress dialog and posts a
 * connection-closed toast through the activity's handler to the thread that owns it.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ConnectAndLoadTask extends AsyncTask {
    final MoneyTransferActivity activity;

    private ConnectAndLoadTask(MoneyTransferActivity host) {
        super();
        this.activity = host;
    }

    ConnectAndLoadTask(MoneyTransferActivity host, byte b) {
        this(host);
    }

    @Override
    protected final Object doInBackground(Object... args) {

        if (!MoneyTransferActivity.sessionManager.isConnected()) {
            MoneyTransferActivity.sessionManager.connect();
        }

        if (MoneyTransferActivity.sessionManager.isConnected()) {

            activity.startAmountTask();

        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new ConnectionClosedNotifier(this));

        }

        return null;
    }
}
