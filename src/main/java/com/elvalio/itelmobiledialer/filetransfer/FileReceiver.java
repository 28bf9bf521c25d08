/*
 * Sets up one incoming transfer for FileReceiverWorker. It names the output file after the offered
 * file in the public Downloads directory and splits the offered size into segments. It also opens
 * a UDP socket on the given port.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** The receiving end of a file transfer: FileReceiverWorker runs it. */
public final class FileReceiver extends FileTransferSession {
	final FileMetadata metadata;
	final FileReceiverCallback callback;

	public FileReceiver(FileMetadata metadata, int port, InetSocketAddress address,
			FileReceiverCallback callback) throws IOException {
		super();
		this.metadata = metadata;
		this.port = port;
		this.address = address;
		this.callback = callback;
		this.filePath = getOutputPath();
		this.file = new File(filePath);
		// The size is text: a non-numeric value throws from the constructor. Example: 3,000,000
		// bytes gives 2930 chunks, so segments of 1024, 1024 and 882 chunks.
		segmentSizes = computeSegmentSizes(Long.parseLong(metadata.getFileSize()));
		segmentTracker = new SegmentTracker(currentSegment, segmentSizes[currentSegment]);
		// A data packet is at most 5 + 2 + 32 + 1024 = 1063 bytes, so 1400 holds the largest.
		packet = new DatagramPacket(new byte[1400], 1400);
		socket = new DatagramSocket(port);
		// The one-second timeout wakes the worker's receive loop each second to check running and
		// the silence limit.
		socket.setSoTimeout(1000);
	}

	public final String getOutputPath() {
		File downloads = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return new File(downloads, metadata.getFileName()).getPath();
	}
}
