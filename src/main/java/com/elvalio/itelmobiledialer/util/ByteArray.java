package com.elvalio.itelmobiledialer.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/** A growable buffer of bytes; text goes in and out as UTF-8. */
public final class ByteArray {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/**
	 * Only the first length bytes are content; arr may be longer.
	 */
	public byte[] arr = new byte[64];
	public int length = 0;

	public ByteArray() {
	}

	public ByteArray(String text) {
		append(text);
	}

	public final ByteArray append(String text) {
		byte[] bytes = text.getBytes(UTF8);
		ensureCapacity(bytes.length);
		System.arraycopy(bytes, 0, arr, length, bytes.length);
		length += bytes.length;
		return this;
	}

	/** Appends one byte. */
	public final ByteArray append(int value) {
		appendByte(value);
		return this;
	}

	public final void appendByte(int value) {
		ensureCapacity(1);
		arr[length++] = (byte) value;
	}

	public final byte[] getBytes() {
		// A copy of the content only, without the spare capacity.
		return Arrays.copyOf(arr, length);
	}

	public final void reset() {
		length = 0;
	}

	/** Appends to out what follows key, up to '\r' or the end, at most max bytes. */
	public final void getStrValueUptoSlashR(String key, ByteArray out, int max) {
		// Latin-1 maps each byte to one character, so the string index is the byte index; only
		// keys in Latin-1 can match.
		int start = new String(arr, 0, length, LATIN1).indexOf(key);
		if (start < 0) {
			return;
		}
		// max counts bytes and is spent only for a byte that is appended; with max 0 nothing is.
		for (int i = start + key.length(); i < length && arr[i] != '\r' && max-- > 0; i++) {
			out.appendByte(arr[i]);
		}
	}

	@Override
	public final String toString() {
		return new String(arr, 0, length, UTF8);
	}

	private void ensureCapacity(int extra) {
		if (length + extra > arr.length) {
			// Doubles, or grows to exactly what is needed when doubling is not enough.
			arr = Arrays.copyOf(arr, Math.max(arr.length * 2, length + extra));
		}
	}
}
