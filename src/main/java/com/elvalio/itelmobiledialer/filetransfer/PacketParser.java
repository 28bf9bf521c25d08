package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Reads the packets that PacketBuilder makes. */
final class PacketParser {

	static int getType(byte[] packet) {
		// The byte is signed, so only types up to 127 compare as written.
		return packet[0];
	}

	static int getSequence(byte[] packet) {
		return ByteBuffer.wrap(packet).getInt(1);
	}

	/** The acked chunk indexes within the segment. */
	static int[] parseAcks(int sequence, byte[] packet) {
		return new int[] { sequence };
	}

	/** The position, in chunks, of the segment that the receiver has whole. */
	static int parseSegment(int sequence, byte[] packet) {
		// Segment 3 starts at chunk position 3072.
		return sequence * FileTransferSession.CHUNKS_PER_SEGMENT;
	}

	/** The chunk that a data packet carries. */
	static byte[] parseData(byte[] packet) {
		int offset = PacketBuilder.HEADER_LENGTH + 2 + PacketBuilder.HASH_LENGTH;
		// Read unsigned, so lengths up to 65535 come back as written.
		int length = ByteBuffer.wrap(packet).getShort(PacketBuilder.HEADER_LENGTH) & 0xffff;
		return Arrays.copyOfRange(packet, offset, offset + length);
	}

	static void handleAbort(int sequence, byte[] packet) {
		Log.w("PacketParser", "transfer aborted by the peer at " + sequence);
	}
}
