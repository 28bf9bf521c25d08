/*
 * Relays one outgoing transfer's result to FileSenderThread, calling onFileSent or
 * onFileSendingFailed with the call ID it was built with, so the thread can close that sender and
 * move on.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class FileSenderListener implements TransferListener {

	final FileSenderThread owner;
	private final String from;
	private final String callId;

	FileSenderListener(FileSenderThread sender, String from, String callId) {
		this.owner = sender;
		this.from = from;
		this.callId = callId;
	}

	@Override
	public final void onSent() {
		owner.onFileSent(this.callId);
	}

	@Override
	public final void onSendFailed() {
		owner.onFileSendingFailed(this.callId);
	}
}
