package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener
{

   final MoneyTransferLogFragment fragment;

   CancelClickListener(MoneyTransferLogFragment reportfragment)
   {
      super();
      fragment = reportfragment;
   }

   @Override
   public final void onClick(View view)
   {
	   fragment.getActivity().onBackPressed();
   }

}
