package com.elvalio.itelmobiledialer.util;

import android.util.Log;

/**
 * Stand-in for the analytics tracker, which is not part of this project: it only logs that a
 * screen was shown.
 */
public final class TrackerHelper {

	public static void track() {
		// Only writes a debug line; nothing is recorded or sent.
		Log.d("TrackerHelper", "track");
	}
}
