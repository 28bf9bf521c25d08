/*
 * Holds two mutable static settings; maxSequence defaults to 0x7fff, that is 32767.
 */
package com.elvalio.itelmobiledialer.filetransfer;

public final class Settings {
	public static boolean enabled = true;
	public static int maxSequence = 0x7fff;
}
