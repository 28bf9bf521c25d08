/*
 * Hands out ints from one shared Random, in the range 0 to Integer.MAX_VALUE - 1.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomHelper {
	private static final Random random = new Random();

	/** A non-negative random int. */
	public static int nextRandom() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	public static int randomInt() {
		return nextRandom();
	}
}
