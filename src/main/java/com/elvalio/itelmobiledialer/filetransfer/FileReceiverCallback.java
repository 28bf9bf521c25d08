/*
 * How FileReceiverWorker reports the end of a transfer: whole file received, or failed.
 */
package com.elvalio.itelmobiledialer.filetransfer;

interface FileReceiverCallback {
	void onReceived();

	void onReceiveFailed();
}
