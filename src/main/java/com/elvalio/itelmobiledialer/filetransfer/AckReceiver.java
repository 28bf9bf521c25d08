/*
 * Runs the receive side of one outgoing transfer. It blocks on the sender's UDP socket, decodes
 * each incoming packet by type and updates state that the SegmentSender thread polls. Chunk
 * acknowledgements mark chunks in the shared segmentTracker and drive progress. A segment
 * confirmation advances currentSegment, raises segmentAcked so the sending loop leaves its current
 * pass, and gets an ack packet in reply. The loop ends when the sender stops or finishes, or when
 * its socket is closed or cleared by SegmentSender's cleanup.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;

final class AckReceiver implements Runnable {
	final FileSender sender;

	AckReceiver(FileSender sender) {
		this.sender = sender;
	}

	@Override
	public final void run() {
		// One 1024-byte buffer is reused for every receive, and the packet's length is restored to
		// it after each reply sent below.
		byte[] ackBuffer = new byte[1024];
		DatagramPacket ackPacket = new DatagramPacket(ackBuffer, 1024);

		while (this.sender.running && !this.sender.finished) {
			try {
				if (this.sender.socket == null
						|| this.sender.socket.isClosed()) {
					Log.e("Mkhan37",
							"File sender PacketReceiver socket closed");
					break;
				}

				// SenderStarter gives the socket a 1000 ms timeout, so a quiet peer makes receive
				// throw and the loop re-checks the flags about once per second.
				this.sender.socket.receive(ackPacket);
				// Any packet received counts as activity; SegmentSender gives up after 60 s
				// without an update here.
				this.sender.lastAckTime = System.currentTimeMillis();
			} catch (IOException e) {
				// still continue
				e.printStackTrace();

				Log.e("Mkhan37",
						"PacketReceiver ACK - " + e.getMessage());
				continue;
			}

			int type = PacketParser.getType(ackPacket.getData());
			int seq = PacketParser.getSequence(ackPacket.getData());

			switch (type) {
			case PacketBuilder.ACK:
				int[] acks = PacketParser.parseAcks(seq, ackPacket.getData());
				// Only acks not already recorded are counted, so a repeated ack does not inflate
				// ackedSegments or progress.
				for (int i = 0; i < acks.length; i++) {
					try {
						if (!this.sender.segmentTracker.isAcked(acks[i])) {
							this.sender.segmentTracker.markAcked(acks[i]);
							this.sender.ackedSegments++;
							this.sender.reportProgress();
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						Log.e("Mkhan", "The culprit acksequenceID "
								+ acks[i]);
					}
				}
				break;
			case PacketBuilder.SEGMENT_RECEIVED: {
				int position = PacketParser.parseSegment(seq, ackPacket
						.getData());

				// position is an absolute chunk index, so integer division gives its segment: with
				// 64 chunks per segment, position 130 gives segment 2.
				int segmentNumber = position / FileTransferSession.CHUNKS_PER_SEGMENT;
				Log.d("Mkhan37", "Confirmation Segment Index "
						+ segmentNumber + " mCurrentSegmentIndex "
						+ this.sender.currentSegment);
				// A confirmation for any other segment does not move state, but it still gets an
				// ack reply below.
				if (segmentNumber == this.sender.currentSegment) {
					this.sender.segmentAcked = true;

					++this.sender.currentSegment;
					Log.d("Mkhan37", "mCurrentSegmentIndex after increment "
							+ this.sender.currentSegment
							+ " mSegmentSizeArray Length "
							+ this.sender.segmentSizes.length);
					// Passing the last index of segmentSizes means every segment is confirmed, and
					// finished stops both this loop and SegmentSender.
					if (this.sender.currentSegment > (this.sender.segmentSizes.length - 1)) {
						Log.d("Mkhan37", "File sending complete");
						this.sender.finished = true;
						if (this.sender.listener != null)
							this.sender.listener.onSent();
					}
				}

				// send ack
				try {
					byte[] ackBytes = PacketBuilder.buildAckPacket(position);

					ackPacket.setData(ackBytes);
					ackPacket.setLength(ackBytes.length);
					ackPacket.setSocketAddress(this.sender.address);
					this.sender.sendPacket(ackPacket);
					// setData resets offset and length to the full 1024-byte buffer, so the next
					// receive is not limited to the ack's size.
					ackPacket.setData(ackBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 3:
				PacketParser.handleAbort(seq, ackPacket.getData());
				break;
			}
		}
		Log.i("MKhan", "Packet receiver thread stopped");
	}
}
