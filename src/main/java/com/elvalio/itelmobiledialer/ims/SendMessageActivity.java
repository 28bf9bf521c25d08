package com.elvalio.itelmobiledialer.ims;

/**
 * The chat screen is not part of this project: only the state that file transfer reads of it is
 * here, which that screen keeps while it is open.
 */
public final class SendMessageActivity {
	/**
	 * These start with no chat open and empty strings, not null.
	 */
	public static boolean chatOpen = false;
	public static String chatContact = "";
	public static String chatNumber = "";
}
