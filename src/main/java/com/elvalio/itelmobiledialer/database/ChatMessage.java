/*
 * Plain holder of one chat message; insertMessage stores every field except text.
 */
package com.elvalio.itelmobiledialer.database;

public final class ChatMessage {
	public String callId;
	public String from;
	public String text;
	public String body;
	public String filePath;
	public long timestamp;
	public int type;
	public int readState;
	public int duration;
}
