/*
 * Opens the password dialog of the confirmation page when its confirm button is tapped; the
 * transfer itself starts only from that dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    final ConfirmationFragment fragment;

    ConfirmClickListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.passwordDialog.show();

    }
}
