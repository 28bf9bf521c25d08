/*
 * The two outcomes reported for an outgoing file: sent, or failed.
 */
package com.elvalio.itelmobiledialer.filetransfer;

interface TransferListener {
	void onSent();

	void onSendFailed();
}
