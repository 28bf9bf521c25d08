/*
 * Shows the same connection-closed toast for ConnectTask, using that task's activity as the
 * context; the task posts it to the activity handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;

final class ConnectionClosedToast2 implements Runnable {
    final ConnectTask task;

    ConnectionClosedToast2(ConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
