/*
 * Shows the long update-failed toast for a SendMessagesTask that could not connect, run via the
 * activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;

final class UpdateFailedToast implements Runnable {
    final SendMessagesTask task;

    UpdateFailedToast(SendMessagesTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }
}
