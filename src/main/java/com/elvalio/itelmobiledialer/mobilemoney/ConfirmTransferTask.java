/*
 * Sends the transfer confirmation off the main thread. It reconnects the shared session if needed,
 * clears the previous amount result and transfer request, reads the input fields, and sends the
 * recipient, amount and reference over the session socket. If the session still cannot connect, it
 * dismisses the progress dialog and posts a toast instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ConfirmTransferTask extends AsyncTask
{

   final ProgressHolder fragment;

   ConfirmTransferTask(ProgressHolder fragment)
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
      		MoneyTransferActivity.amountResult.reset();
      		MoneyTransferActivity.transferRequest.clear();
      		fragment.readInputFields();
      		
    		TopUpProtocol.sendMessageWith4Params(MoneyTransferActivity.sessionManager.getSocket(), Connector.userId, "" + fragment.recipientNumber, fragment.transferAmount, "" + fragment.referenceNumber);
      }
      else{
    	  	Connector.progressDialog.dismiss();
    		fragment.handler.post(new ConfirmClosedToast(this));
      }
      
      return null;
   }

}
