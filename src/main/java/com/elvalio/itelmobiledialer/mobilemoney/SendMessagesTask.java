/*
 * Sends a list request built from the given strings over the shared connection, connecting first
 * if needed, while a cancelable progress dialog is up. The reply is handled by ReaderThread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.rupatel.R;

final class SendMessagesTask extends AsyncTask {

    private final String[] requestArgs;
    final MoneyTransferActivity activity;

    SendMessagesTask(MoneyTransferActivity host, String[] requestArgs) {
        super();
        this.activity = host;
        this.requestArgs = requestArgs;
    }

    @Override
    protected final Object doInBackground(Object... args) {

        if (!MoneyTransferActivity.sessionManager.isConnected()) {
            MoneyTransferActivity.sessionManager.connect();
        }

        if (MoneyTransferActivity.sessionManager.isConnected()) {

            // An empty array sends nothing and just clears the dialog.
            if (requestArgs.length > 0) {

                TopUpProtocol.sendMessageArray(MoneyTransferActivity.sessionManager.getSocket(),
                        requestArgs, Connector.userId);
            } else {
                Connector.progressDialog.dismiss();

            }

        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new UpdateFailedToast(this));

        }

        return null;
    }

    @Override
    protected final void onPreExecute() {
        // Runs on the main thread before doInBackground; the old dialog is closed so only the new
        // one stays on screen and can later be dismissed through Connector.progressDialog.
        Connector.progressDialog.dismiss();
        Connector.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.getting_data),
                    activity.getString(R.string.please_wait));
        Connector.progressDialog.setCancelable(true);

    }
}
