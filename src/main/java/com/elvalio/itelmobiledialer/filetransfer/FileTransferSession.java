package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * One file on its way over UDP: 1024-byte chunks, 1024 chunks a segment; the receiver acks each
 * chunk and confirms each whole segment.
 */
public abstract class FileTransferSession {
	static final int CHUNK_SIZE = 1024;
	static final int CHUNKS_PER_SEGMENT = 1024;

	String filePath;
	int port;
	InetSocketAddress address;
	File file;
	int[] segmentSizes;
	SegmentTracker segmentTracker;
	/**
	 * These are read and written from more than one thread; stop() runs on another.
	 */
	volatile int currentSegment = 0;
	DatagramPacket packet;
	volatile DatagramSocket socket;
	volatile boolean running = true;

	/**
	 * Closing the socket unblocks a waiting receive, which then ends the worker with an
	 * IOException.
	 */
	public void stop() {
		running = false;
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
	}

	/**
	 * Sends from different threads go out one at a time.
	 */
	final synchronized void sendPacket(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	/** The chunk count of each segment of a file of that length. */
	final int[] computeSegmentSizes(long length) {
		int chunks = getTotalSegments(length);
		// 1,500,000 bytes are 1465 chunks: 2 segments, of 1024 and 441 chunks.
		int[] sizes = new int[(chunks + CHUNKS_PER_SEGMENT - 1) / CHUNKS_PER_SEGMENT];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = Math.min(CHUNKS_PER_SEGMENT, chunks - i * CHUNKS_PER_SEGMENT);
		}
		return sizes;
	}

	/** The chunk count of a file of that length. */
	final int getTotalSegments(long length) {
		// Rounds up: 1025 bytes are 2 chunks, 0 bytes are 0 chunks.
		return (int) ((length + CHUNK_SIZE - 1) / CHUNK_SIZE);
	}
}
