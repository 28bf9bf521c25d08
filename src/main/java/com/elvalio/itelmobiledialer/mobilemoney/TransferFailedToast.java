/*
 * Shows the connection-closed toast for a failed TransferTask, using the fragment's activity as
 * context; the task posts it through the fragment's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;

final class TransferFailedToast implements Runnable {
    final TransferTask task;

    TransferFailedToast(TransferTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
