/*
 * Shows the short connection-closed toast for a ConnectAndLoadTask, run through the activity's
 * handler so the toast is made off the worker thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;

final class ConnectionClosedNotifier implements Runnable {
    final ConnectAndLoadTask task;

    ConnectionClosedNotifier(ConnectAndLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
