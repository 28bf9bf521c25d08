/*
 * Sends queued files one at a time. addFileToQueue stores an outgoing chat message and appends it
 * to fileQueue. The run loop, started by the constructor, waits for an entry, sends a SIP file
 * invite for the head, then waits while sending is true. startFileSending builds a FileSender for
 * the call and starts it on a SenderStarter thread. Its listener, or onSendingFailedWithMessage,
 * reports the result: the stored status is updated, the entry is removed by call ID and
 * processNextFile wakes the loop for the next file.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FileSenderThread extends Thread {
	private volatile boolean running;
	private volatile boolean sending;
	/**
	 * Pending ChatMessage entries. The head stays in the list while it is being sent and only
	 * removeFromFileQueue takes it out, so an entry that is never removed is invited again on the
	 * next pass.
	 */
	private final ArrayList fileQueue;
	private String activeCallId;
	/**
	 * Maps each call ID to its running FileSender.
	 */
	private HashMap activeSenders;
	private DatabaseHelper messageStore;
	private SIPProvider sipProvider;

	public FileSenderThread(SIPProvider sipProvider) {
		this.running = false;
		this.sending = false;
		this.activeCallId = "";
		this.sipProvider = sipProvider;
		this.fileQueue = new ArrayList();
		this.activeSenders = new HashMap();
		this.messageStore = DatabaseHelper.getInstance(sipProvider
				.getDialerService());
		// running is set before start() so the loop in run does not exit at once.
		this.running = true;
		this.start();
	}

	private void processNextFile() {
		Log.i("FileSenderThread", "processNextFile : ");
		// Clearing sending ends run's one-second wait loop, and notify wakes it at once rather
		// than after the timeout.
		this.sending = false;
		this.activeCallId = "";
		synchronized (this) {
			this.notify();
		}
	}

	private synchronized void removeFromFileQueue(String callId) {
		Log.i("FileSenderThread", "removeFromFileQueue: " + callId);
		Iterator itr = fileQueue.iterator();
		ChatMessage cm = null;
		while (itr.hasNext()) {
			cm = (ChatMessage) itr.next();
			// Only the first entry with a matching call ID is removed; with no match cm ends null
			// and the list is unchanged.
			if (cm.callId.equals(callId)) {
				break;
			}
			cm = null;
		}
		if (cm != null)
			fileQueue.remove(cm);
	}

	public final String getActiveCallId() {
		Log.i("FileSenderThread", "activeCallID : " + activeCallId);
		return activeCallId;
	}

	public final void onSendingFailedWithMessage(int sipErrorCode, String message, String callId) {
		Log.e("FileSenderThread", "onFileSendingFailedForErrorMessage : callID: " + callId + " reason: " + message);
		this.sending = false;
		removeFromFileQueue(callId);
		// Records 404 and passes the SIP code and message to the dialer service before moving on
		// to the next file.
		messageStore.updateStatus(callId, (short) 404);
		sipProvider.getDialerService().notifySendFailure(sipErrorCode, message);
		this.processNextFile();
	}

	public final void startFileSending(int port, InetSocketAddress address,
			String path, String from, String callId) {
		try {
			Log.i("FileSenderThread", "startFileSending : callID: " + callId
					+ " path: " + path);
			// A null address or an existing sender for this call ID ignores the request, so a
			// repeated start does not open a second transfer.
			if (address != null && this.activeSenders.get(callId) == null) {
				this.activeSenders.put(callId, new FileSender(path, port,
						address, new FileSenderListener(this, from, callId)));

				FileSender sender = (FileSender) this.activeSenders.get(callId);
				new Thread(new SenderStarter(sender)).start();
				// 100 marks the transfer as started; 200 and 404 are written later on success and
				// failure.
				messageStore.updateStatus(callId, (short) 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A constructor failure, such as a missing file, goes through the normal failure path
			// so the queue still advances.
			onFileSendingFailed(callId);
		}
	}

	public final void onFileSent(String callID) {
		Log.i("FileSenderThread", "onFileSent : callID: " + callID);
		try {
			this.sending = false;
			FileSender sender = (FileSender) this.activeSenders.get(callID);
			if (sender != null) {
				sender.stop();
				this.activeSenders.remove(callID);
			}
			messageStore.updateStatus(callID, (short) 200);
			removeFromFileQueue(callID);
			this.processNextFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void addFileToQueue(String number, String path) {
		ChatMessage cm = new ChatMessage();
		cm.timestamp = System.currentTimeMillis();
		cm.filePath = path;
		cm.from = number;
		cm.text = "";
		cm.readState = 1;
		cm.body = "[file]:" + path;
		cm.type = 0;

		// The ID joins the number, the current time, a random value and the path's hash, so adding
		// the same file twice for one number gives different IDs whenever time or random value
		// differ.
		cm.callId = number + System.currentTimeMillis()
				+ RandomHelper.nextRandom() + path.hashCode();
		cm.duration = -1;
		// The message is stored before the entry is queued, so it exists in the store before any
		// invite for it is sent.
		messageStore.insertMessage(cm);
		Log.i("FileSenderThread", "file added: " + cm.from + " " + path + " "
				+ cm.callId);
		synchronized (this) {
			this.fileQueue.add(cm);
			// Wakes run if it is waiting on an empty queue.
			this.notify();
		}
	}

	public final void stopThread() {
		Log.i("FileSenderThread", "stopThread");
		this.running = false;
		// interrupt breaks any wait in run so it sees running false without sitting out the
		// timeout.
		this.interrupt();
	}

	public final void onFileSendingFailed(String callId) {
		Log.e("FileSenderThread", "onFileSendingFailed : callID: " + callId);
		try {
			this.sending = false;
			FileSender sender = (FileSender) this.activeSenders.get(callId);
			if (sender != null) {
				sender.stop();
				this.activeSenders.remove(callId);
				// The SIP transfer is ended only when a sender existed, while resetFileState runs
				// on every failure.
				sipProvider.endFileTransfer(callId);
			}
			messageStore.updateStatus(callId, (short) 404);
			removeFromFileQueue(callId);
			this.processNextFile();
			sipProvider.getDialerService().resetFileState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		while (this.running) {
			synchronized (this) {
				while (this.running && this.fileQueue.size() == 0) {
					Log.i("FileSenderThread", "fileQueue size is : "
							+ this.fileQueue.size() + " going to wait");
					try {
						// The 5 s timeout re-checks running even when no notify arrives.
						this.wait(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
			if (this.fileQueue.size() > 0) {
				// The head is read, not removed, so it stays queued until a result callback
				// removes it.
				ChatMessage cm = (ChatMessage) this.fileQueue.get(0);
				this.sending = true;
				this.activeCallId = cm.callId;
				this.sipProvider.sendFileInvite(new ByteArray(cm.from),
						new FileMetadata(cm.filePath), cm.callId);
				Log.i("FileSenderThread", "Sending invite message to: "
						+ cm.from + " " + cm.filePath + " " + cm.callId);
				// Polled once a second; any of the result callbacks clears sending and ends this
				// wait.
				while (this.running && this.sending) {
					synchronized (this) {
						try {
							this.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
	}
}
