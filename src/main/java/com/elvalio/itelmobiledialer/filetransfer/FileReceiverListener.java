/*
 * Forwards one incoming transfer's completion or failure to its FileReceiverQueue under the call
 * ID it was created with, so the queue can settle that transfer's record.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class FileReceiverListener implements FileReceiverCallback {
	private final String callId;
	private final String from;
	final FileReceiverQueue owner;

	FileReceiverListener(FileReceiverQueue owner, String from, String callId) {
		this.owner = owner;
		this.from = from;
		this.callId = callId;
	}

	@Override
	public final void onReceived() {
		owner.onFileReceived(callId);
	}

	@Override
	public final void onReceiveFailed() {
		owner.onFileTransferFailed(callId);
	}
}
