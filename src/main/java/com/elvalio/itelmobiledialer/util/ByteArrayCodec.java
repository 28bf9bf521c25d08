/*
 * Base64-encodes the bytes of one ByteArray, with no line breaks, and appends the text to another.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Base64;

public final class ByteArrayCodec {

	/** Appends in, Base64-encoded, to out. */
	public static void encode(ByteArray out, ByteArray in) {
		out.append(Base64.encodeToString(in.getBytes(), Base64.NO_WRAP));
	}
}
