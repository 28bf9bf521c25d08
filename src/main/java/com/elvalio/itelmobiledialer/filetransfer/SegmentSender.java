/*
 * Sends one file over UDP in segments of chunks, driven by state that AckReceiver updates in the
 * shared FileSender. Each pass over the current segment resets the tracker's window and walks its
 * unacknowledged chunks. Each chunk is read from its byte offset and sent as a segment packet,
 * until the tracker reports no more or the segment is confirmed. Sending stops when the transfer
 * finishes or stops, the segment index passes the last one, or 60 s pass without any received
 * packet. Cleanup closes the file and the socket, which also ends AckReceiver.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

final class SegmentSender implements Runnable {
	final FileSender sender;
	private RandomAccessFile file;
	/**
	 * Set when the 60 s wait for any incoming packet runs out, so that finally reports the
	 * failure.
	 */
	private boolean timedOut;

	public SegmentSender(FileSender sender, File file) {
		this.sender = sender;
		this.timedOut = false;
		try {
			// If the file cannot be opened, file stays null and the first seek throws
			// NullPointerException, which the outer catch reports as a send failure.
			this.file = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		// Moves only when AckReceiver advances sender.currentSegment past it; until then the
		// tracker prepared by FileSender's constructor is used.
		int currentSegment = 0;
		int currentPosition = -1;
		int position = 0;
		byte[] buffer = new byte[FileTransferSession.CHUNK_SIZE];
		// Starting the clock here gives the peer 60 s from the start of sending to answer.
		this.sender.lastAckTime = System.currentTimeMillis();
		try {

			while (!this.sender.finished && this.sender.running) {
				if ((this.sender.currentSegment > this.sender.segmentSizes.length - 1))
					break;
				if (System.currentTimeMillis() - this.sender.lastAckTime > 60000) {
					this.timedOut = true;
					break;
				}

				if (currentSegment < this.sender.currentSegment) {
					this.sender.segmentTracker.startSegment(
							this.sender.currentSegment,
							this.sender.segmentSizes[this.sender.currentSegment]);
					currentSegment = this.sender.currentSegment;
					this.sender.segmentAcked = false;
				}
				Log.d("Mkhan37", "Segment index " + currentSegment
						+ " segment size "
						+ this.sender.segmentSizes[currentSegment]);
				this.sender.segmentTracker.resetWindow();
				currentPosition = this.sender.segmentTracker
						.firstUnacked();
				// The absolute chunk index: with 64 chunks per segment and 1024-byte chunks,
				// segment 2 offset 5 gives chunk 133 and a seek to byte 136192.
				position = currentSegment * FileTransferSession.CHUNKS_PER_SEGMENT + currentPosition;
				do {
					try {
						this.file.seek(position * FileTransferSession.CHUNK_SIZE);
						// Past the end of the file read returns -1, so nothing is sent for that
						// chunk.
						int read = this.file.read(buffer);

						if (read > 0) {

							try {
								byte[] data = PacketBuilder
										.buildSegmentPacket(
												position,
												read,
												this.sender.fileHash,
												buffer);

								this.sender.packet.setData(data);
								this.sender.packet.setLength(data.length);
								this.sender.packet
										.setSocketAddress(this.sender.address);
								this.sender.sendPacket(this.sender.packet);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Log.d("Mkhan",
									"the current position which cuased read count negetive: "
											+ currentPosition);
						}

						// A 10 ms pause between chunks paces the stream.
						Thread.sleep(10);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// nextUnacked returning -2 ends the pass; the outer loop then resets the
					// window and resends whatever is still unacknowledged.
					currentPosition = this.sender.segmentTracker
							.nextUnacked();
					position = (currentSegment * FileTransferSession.CHUNKS_PER_SEGMENT + currentPosition);
					Log.d("Mkhan", "Current position " + currentPosition);

				} while ((currentPosition != -2)
						&& (!this.sender.segmentAcked));
			}
		} catch (Exception e) {
			Log.d("Mkhan", "Exeption inside while loop of send -"
					+ e.getMessage());
			e.printStackTrace();
			// A failure after finished is set is not reported.
			if (!this.sender.finished)
				this.sender.listener.onSendFailed();
		} finally {
			try {
				if (this.timedOut)
					this.sender.listener.onSendFailed();

				if (this.file != null)
					this.file.close();

				// Clearing the socket makes AckReceiver leave its loop on its next check.
				if (this.sender.socket != null) {
					this.sender.socket.close();
					this.sender.socket = null;
				}

				Log.i("MKhan", "File sender thread stopped");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
