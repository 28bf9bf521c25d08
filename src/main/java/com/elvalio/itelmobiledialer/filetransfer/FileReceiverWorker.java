/*
 * Runs on its own thread over the FileReceiver's socket, packet buffer and segment tracker. It
 * writes each chunk at its offset in the file and accepts only the current segment. It calls
 * onReceived after the last segment and onReceiveFailed after 60 seconds of silence or an I/O
 * error while still running. The file and socket are closed on every exit.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Receives a file's chunks into its output path: acks each chunk to where it came from, and
 * confirms each whole segment, again whenever the sender repeats it.
 */
final class FileReceiverWorker implements Runnable {
	final FileReceiver receiver;

	FileReceiverWorker(FileReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		RandomAccessFile output = null;
		long lastPacketTime = System.currentTimeMillis();
		try {
			// Creates Downloads if it is missing. Mode "rw" creates the file.
			receiver.file.getParentFile().mkdirs();
			output = new RandomAccessFile(receiver.file, "rw");
			while (receiver.running) {
				try {
					receiver.socket.receive(receiver.packet);
				} catch (SocketTimeoutException e) {
					// One timeout is not a failure; only 60000 ms with no packet at all is.
					if (System.currentTimeMillis() - lastPacketTime > 60000) {
						receiver.callback.onReceiveFailed();
						break;
					}
					continue;
				}
				// Any packet, data or not, restarts the silence clock.
				lastPacketTime = System.currentTimeMillis();
				byte[] data = receiver.packet.getData();
				if (PacketParser.getType(data) != PacketBuilder.DATA) {
					continue;
				}
				SocketAddress sender = receiver.packet.getSocketAddress();
				int position = PacketParser.getSequence(data);
				// Example: position 2050 is segment 2, index 2, since 2050 = 2 * 1024 + 2.
				int segment = position / FileTransferSession.CHUNKS_PER_SEGMENT;
				int index = position % FileTransferSession.CHUNKS_PER_SEGMENT;
				// A repeat of a finished segment means its confirmation was lost, so the segment
				// is confirmed again.
				if (segment < receiver.currentSegment) {
					send(PacketBuilder.buildSegmentReceivedPacket(segment), sender);
					continue;
				}
				// Chunks of later segments are neither written nor acked.
				if (segment > receiver.currentSegment) {
					continue;
				}
				// A duplicate chunk is not written again, but it is still acked below.
				if (!receiver.segmentTracker.isAcked(index)) {
					// The long cast matters: position * 1024 would overflow an int from 2,097,152
					// chunks (2 GiB).
					output.seek((long) position * FileTransferSession.CHUNK_SIZE);
					output.write(PacketParser.parseData(data));
					receiver.segmentTracker.markAcked(index);
				}
				send(PacketBuilder.buildChunkAckPacket(index), sender);
				// Restarting the pass makes nextUnacked scan from index 0. A result of -2 then
				// means every chunk of the segment is acked.
				receiver.segmentTracker.resetWindow();
				if (receiver.segmentTracker.nextUnacked() == -2) {
					send(PacketBuilder.buildSegmentReceivedPacket(segment), sender);
					// When the counter reaches the segment count, the last segment is whole.
					if (++receiver.currentSegment == receiver.segmentSizes.length) {
						receiver.callback.onReceived();
						break;
					}
					// The tracker starts over with the next segment's chunk count.
					receiver.segmentTracker.startSegment(receiver.currentSegment,
							receiver.segmentSizes[receiver.currentSegment]);
				}
			}
		} catch (IOException e) {
			Log.e("FileReceiverWorker", "receiving stopped", e);
			// stop() clears running and closes the socket, which makes receive throw. This check
			// keeps that deliberate stop from reporting a failure.
			if (receiver.running) {
				receiver.callback.onReceiveFailed();
			}
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			receiver.socket.close();
		}
	}

	private void send(byte[] bytes, SocketAddress to) throws IOException {
		// sendPacket is synchronized on the session, so sends from different threads do not
		// interleave.
		receiver.sendPacket(new DatagramPacket(bytes, bytes.length, to));
	}
}
