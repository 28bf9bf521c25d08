/*
 * Handles the log screen's cancel button by passing the tap to the host activity's back handling,
 * the same path as pressing back.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener
{

   final MoneyTransferLogFragment fragment;

   CancelClickListener(MoneyTransferLogFragment fragment)
   {
      super();
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view)
   {
	   fragment.getActivity().onBackPressed();
   }

}
