/*
 * Starts a new transfer from the log screen by asking the hosting activity to load the country
 * list.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NewTransferClickListener implements android.view.View.OnClickListener
{

   final MoneyTransferLogFragment fragment;

   NewTransferClickListener(MoneyTransferLogFragment fragment)
   {
      super();
      this.fragment = fragment;
   }

   /**
    * The cast requires the host to be a MoneyTransferActivity.
    */
   @Override
   public final void onClick(View view)
   {
     ((MoneyTransferActivity)fragment.getActivity()).startCountryListTask();
   }

}
