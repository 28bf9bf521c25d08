/*
 * Sends a tap on the confirmation page's back button to the hosting activity's back handling, as
 * the hardware back key would.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    final ConfirmationFragment fragment;

    BackClickListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }

}
