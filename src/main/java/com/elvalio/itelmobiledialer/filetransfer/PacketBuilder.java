package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;

/**
 * The UDP packets of a file transfer: a header of type (1 byte) and sequence (4 bytes), then
 * for data only, the length, the sender's hash and the chunk. The control packets are the
 * header alone.
 */
final class PacketBuilder {
	/**
	 * The type is the first byte of every packet; PacketParser compares against these values.
	 */
	static final int DATA = 1;
	static final int ACK = 2;
	static final int SEGMENT_ACK = 4;
	static final int SEGMENT_RECEIVED = 5;
	static final int HEADER_LENGTH = 5;
	static final int HASH_LENGTH = 32;

	private static ByteBuffer header(int type, int sequence, int payloadLength) {
		// Big-endian, the ByteBuffer default, as PacketParser reads it.
		return ByteBuffer.allocate(HEADER_LENGTH + payloadLength).put((byte) type).putInt(sequence);
	}

	/** A chunk: the sequence is its position in the file, in chunks. */
	static byte[] buildSegmentPacket(int position, int length, String hash, byte[] data) {
		// hash must give at least 32 bytes and data at least length bytes, or put throws; a
		// 1024-byte chunk makes a 1063-byte packet.
		return header(DATA, position, 2 + HASH_LENGTH + length).putShort((short) length)
				.put(hash.getBytes(), 0, HASH_LENGTH).put(data, 0, length).array();
	}

	/** The ack of a chunk: the sequence is its index within the segment. */
	static byte[] buildChunkAckPacket(int index) {
		return header(ACK, index, 0).array();
	}

	/** A segment is whole at the receiver: the sequence is the segment. */
	static byte[] buildSegmentReceivedPacket(int segment) {
		return header(SEGMENT_RECEIVED, segment, 0).array();
	}

	/** The sender's answer to a segment's confirmation. */
	static byte[] buildAckPacket(int position) {
		return header(SEGMENT_ACK, position, 0).array();
	}
}
