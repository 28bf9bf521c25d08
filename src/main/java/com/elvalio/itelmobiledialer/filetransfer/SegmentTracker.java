package com.elvalio.itelmobiledialer.filetransfer;

/** Which chunks of the current segment are acked, and a pass over those that are not. */
final class SegmentTracker {
	/**
	 * One flag per chunk of the current segment; indexes run from 0 to size - 1.
	 */
	private boolean[] acked;
	private int cursor;

	SegmentTracker(int segment, int size) {
		startSegment(segment, size);
	}

	synchronized void startSegment(int segment, int size) {
		this.acked = new boolean[size];
		// -1 so that the next nextUnacked starts at chunk 0.
		this.cursor = -1;
	}

	synchronized boolean isAcked(int index) {
		return acked[index];
	}

	synchronized void markAcked(int index) {
		acked[index] = true;
	}

	/** Starts a new pass over the segment. */
	synchronized void resetWindow() {
		cursor = -1;
	}

	/**
	 * The first unacked chunk of the pass; where all are acked but the segment is not yet
	 * confirmed, the last chunk, so that the receiver confirms the segment again.
	 */
	synchronized int firstUnacked() {
		cursor = -1;
		int first = nextUnacked();
		// For a 1024-chunk segment that is all acked, this returns 1023.
		return first == -2 ? acked.length - 1 : first;
	}

	/** The next unacked chunk of the pass, or -2 at its end. */
	synchronized int nextUnacked() {
		// Each call goes on from where the last one stopped; after -2 it keeps returning -2 until
		// the pass is reset.
		for (cursor++; cursor < acked.length; cursor++) {
			if (!acked[cursor]) {
				return cursor;
			}
		}
		return -2;
	}
}
