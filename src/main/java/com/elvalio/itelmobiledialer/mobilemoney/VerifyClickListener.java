/*
 * Handles OK in the password dialog: closes it, shows a progress dialog with the custom layout and
 * a fixed message, then starts the transfer through submitTransfer.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.rupatel.R;

final class VerifyClickListener implements View.OnClickListener {
    final ConfirmationFragment fragment;

    VerifyClickListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.passwordDialog.dismiss();
        ConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "",
                true);
        // The same dialog is stored in both statics so ActionReceiver, which dismisses
        // Connector.progressDialog for every reply, closes it too.
        Connector.progressDialog = ConfirmationFragment.progressDialog;
        ConfirmationFragment.progressDialog
                .setContentView(R.layout.custom_progress_dialog_layout);
        TextView message = (TextView) ConfirmationFragment.progressDialog
                .findViewById(R.id.message_progress_dialog);
        message.setText("Money transfer initiated. Please wait.");
        fragment.submitTransfer();
    }
}
