/*
 * Shows the connection-closed toast when a connection check fails; it is posted to the fragment's
 * handler because the check itself runs on a background thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;

final class ConnectionClosedToast implements Runnable
{

   final ConnectionCheckTask task;

   ConnectionClosedToast(ConnectionCheckTask task)
   {
      super();
      this.task = task;
   }

   @Override
   public final void run()
   {
      Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
   }

}
