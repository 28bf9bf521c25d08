/*
 * Tracks incoming file transfers by SIP call ID. startReceiving creates a FileReceiver with a
 * FileReceiverListener, runs it on its own thread and stores a chat message for the file. The
 * listener later calls onFileReceived or onFileTransferFailed. Each stops the receiver, refreshes
 * the service, sets the message status to 200 or 404, drops the entry and ends the SIP transfer.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue {
	private boolean receiving = false;
	private DatabaseHelper messageStore;
	/**
	 * Maps each call ID to its FileReceiver; an entry lives from startReceiving until the success
	 * or failure callback removes it.
	 */
	private HashMap receivers = new HashMap();
	private SIPProvider sipProvider;

	public FileReceiverQueue(SIPProvider sipProvider) {
		this.sipProvider = sipProvider;
		this.messageStore = DatabaseHelper.getInstance(sipProvider
				.getDialerService());
	}

	public final void startReceiving(FileMetadata metadata, int port,
			InetSocketAddress address, String from, String callId) {
		// A null address or a call ID already in the map makes the call a no-op, so repeating the
		// start for a call does not open a second receiver.
		if (address != null && receivers.get(callId) == null) {
			Log.i("FileReceiverQueue", "File receiving started : " + " CallID: "
					+ callId);
			receiving = true;
			try {
				receivers.put(
						callId,
						new FileReceiver(metadata, port, address,
								new FileReceiverListener(this, from, callId)));

				FileReceiver receiver = (FileReceiver) receivers.get(callId);
				new Thread(new FileReceiverWorker(receiver)).start();

				ChatMessage message = new ChatMessage();
				message.filePath = ((FileReceiver) receivers.get(callId))
						.getOutputPath();
				message.timestamp = System.currentTimeMillis();
				message.from = from;
				message.text = "";

				try {
					// && binds tighter than ||, so this reads: chat open and sender equals
					// chatContact, or chat open and sender equals chatNumber. text is always empty
					// here, so its length test always passes. Any exception, such as a null chat
					// field, falls back to marking the message read.
					if (SendMessageActivity.chatOpen
							&& message.text.length() == 0
							&& message.from
									.equalsIgnoreCase(SendMessageActivity.chatContact)
							|| SendMessageActivity.chatOpen
							&& message.from
									.equalsIgnoreCase(SendMessageActivity.chatNumber))
						message.readState = 1;
					else
						message.readState = 0;
				} catch (Exception e) {
					message.readState = 1;
				}
				message.body = "[file]:" + message.filePath;
				// Receiving stores type 1, while FileSenderThread stores 0 for the files it sends.
				message.type = 1;
				message.callId = callId;
				message.duration = 1000;
				messageStore.insertMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final boolean hasReceiver(String callID) {
		return receivers.containsKey(callID);
	}

	public final void onFileReceived(String callID) {
		Log.i("FileReceiverQueue", "onFileReceived : " + " CallID: " + callID);
		try {
			receiving = false;
			FileReceiver receiver = (FileReceiver) receivers.get(callID);
			// A second callback for the same call finds no entry and does nothing, so status and
			// SIP teardown happen once.
			if (receiver != null) {
				receiver.stop();
				sipProvider.getDialerService().refreshFileState();
				messageStore.updateStatus(callID, (short) 200);
				receivers.remove(callID);
				sipProvider.endFileTransfer(callID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onFileTransferFailed(String callId) {
		
		Log.i("FileReceiverQueue", "onFileTransferFailed : " + " CallID: "
				+ callId);
		try {
			receiving = false;
			FileReceiver receiver = (FileReceiver) receivers.get(callId);
			if (receiver != null) {
				receiver.stop();
				sipProvider.getDialerService().refreshFileState();
				messageStore.updateStatus(callId, (short) 404);
				receivers.remove(callId);
				sipProvider.endFileTransfer(callId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
