/*
 * Blocks on the socket in a loop, passing each complete reply to the connector until it stops
 * running or disconnects; any read or handling error ends the loop and closes the socket.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

final class ReaderThread extends Thread {

    final Connector connector;

    public ReaderThread(Connector connector) {
        super();
        this.connector = connector;
    }

    @Override
    public final void run() {
        while (connector.running && connector.isConnected()) {
            try {
                Log.d("waiting for data", "waiting");
                connector.handleResponse(Connector.instance.readResponse());
            } catch (Exception exp) {
                exp.printStackTrace();
                connector.running = false;
                connector.disconnect();
                break;
            }
        }
    }
}
