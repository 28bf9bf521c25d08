/*
 * Holds the state of one outgoing UDP transfer, shared by the threads that SenderStarter launches.
 * SegmentSender reads the file and sends chunks, while AckReceiver records acknowledgements,
 * advances currentSegment and sets finished. The constructor requires the file to exist, sizes its
 * segments and prepares the tracker for the first segment. It also builds the packet and the hash
 * those threads send with.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public final class FileSender extends FileTransferSession {
	public boolean finished = false;
	/**
	 * AckReceiver sets this when the current segment is confirmed; SegmentSender stops resending
	 * once it is set and clears it on moving to the next segment.
	 */
	boolean segmentAcked = false;
	double ackedSegments = 0d;
	private int lastReportedPercent = 0;
	TransferListener listener = null;
	private byte[] packetBuffer = new byte[1400];
	String fileHash;

	/**
	 * Time of the last received packet; SegmentSender fails the transfer after 60 s without an
	 * update.
	 */
	long lastAckTime = 0l;

	/**
	 * The AckReceiver thread, kept so stop() can interrupt it.
	 */
	Thread senderThread = null;

	public FileSender(String path, int workingPort, InetSocketAddress targetIp,
			TransferListener listener) throws FileNotFoundException {
		super();
		this.filePath = path;
		this.port = workingPort;
		this.address = targetIp;

		this.file = new File(path);
		this.listener = listener;

		if (!this.file.exists()) {
			throw new FileNotFoundException();
		}

		segmentSizes = this.computeSegmentSizes(file.length());
		segmentTracker = new SegmentTracker(currentSegment,
				segmentSizes[currentSegment]);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update("yeah sure data".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		Log.d("Mkhan", "filesender bound port " + workingPort + " dest address "
				+ targetIp);
		this.packet = new DatagramPacket(packetBuffer, packetBuffer.length);
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		this.fileHash = hexString.toString();
	}

	@Override
	public final void stop() {
		super.stop();
		this.running = false;
		if (this.senderThread != null)
			this.senderThread.interrupt();
	}

	public final void reportProgress() {
		double percentage = Math.ceil(this.ackedSegments
				/ this.getTotalSegments(this.file.length()) * 100d);

		// Logs only on a gain of more than five points, or at 100. With 40 in total, acks 3, 4, 5
		// and 6 give 8, 10, 13 and 15, so only 8 and 15 are logged.
		if ((percentage - this.lastReportedPercent) > 5d
				|| percentage == 100.0D) {
			Log.d("Mkhan", "progress percentage " + percentage);
			this.lastReportedPercent = (int) percentage;
		}
	}
}
