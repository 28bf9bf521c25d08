/*
 * Makes sure the shared session is connected, working off the main thread, and sends the chosen
 * country's id over the socket once a country has been picked; if connecting fails, it dismisses
 * the progress dialog and posts a toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ConnectionCheckTask extends AsyncTask
{

   final ProgressHolder fragment;

   ConnectionCheckTask(ProgressHolder fragment)
   {
      super();
      this.fragment = fragment;
   }

   @Override
   protected final Object doInBackground(Object... args)
   {
      if (!MoneyTransferActivity.sessionManager.isConnected())
         MoneyTransferActivity.sessionManager.connect();
      if (MoneyTransferActivity.sessionManager.isConnected()){
    	  // An id of zero or below means no country has been selected yet, so nothing is sent.
    	  if (fragment.selectedCountryId > 0)
    		  TopUpProtocol.sendMessageWithCode(MoneyTransferActivity.sessionManager.getSocket(), Connector.userId, fragment.selectedCountryId);
      }
      else{
    	  	Connector.progressDialog.dismiss();
    		fragment.handler.post(new ConnectionClosedToast(this));
      }
      
      return null;
   }

}
