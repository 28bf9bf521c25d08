/*
 * Prepares and launches one outgoing transfer. It binds a UDP socket on the first free port from a
 * random base and gives it a one-second receive timeout. It then starts SegmentSender and
 * AckReceiver on their own threads, keeping the latter in senderThread for stop().
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomHelper;

import java.net.DatagramSocket;

final class SenderStarter implements Runnable {
	final FileSender sender;

	SenderStarter(FileSender sender) {
		this.sender = sender;
	}

	@Override
	public final void run() {
		try {
			Log.d("Mkhan", "Creating and connecting socket");
			this.sender.socket = null;
			// The base is 30000 plus nextRandom() % 1000, and each failed bind tries the next port
			// without limit, e.g. 30412, then 30413.
			int basePort = (RandomHelper.nextRandom() % 1000) + 30000;
			int portIndex = 0;
			// try successive ports until one can be bound
			while (this.sender.socket == null) {
				try {
					this.sender.socket = new DatagramSocket(portIndex++
							+ basePort);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			Log.i("Mkhan", "Socket Created at : "
					+ this.sender.socket.getLocalSocketAddress().toString());
			// The timeout lets AckReceiver's blocking receive return about once a second to check
			// whether the transfer has ended.
			this.sender.socket.setSoTimeout(1000);
			new Thread(new SegmentSender(this.sender, this.sender.file))
					.start();
			this.sender.senderThread = new Thread(
					new AckReceiver(this.sender));
			this.sender.senderThread.start();
		} catch (Exception e) {
			Log.e("Mkhan37",
					"Socket exeption inside start sending function");
			e.printStackTrace();
		}

	}
}
