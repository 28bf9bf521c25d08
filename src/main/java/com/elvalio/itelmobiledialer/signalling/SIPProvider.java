/*
 * One UDP socket, read by a thread that the constructor starts, carries all signalling. handle
 * sorts each message into a response to an INVITE of ours, an incoming INVITE, or a BYE. The
 * offers and peers maps, keyed by Call-ID, are written by caller threads in sendFileInvite and
 * endFileTransfer and read by that thread. A 200 OK starts fileSender towards the port in the
 * answer's m= line, and any other final response reports its code and reason. An incoming INVITE
 * starts fileReceiver on a probed free port and answers 200 OK with that port or 603 Decline.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.filetransfer.FileMetadata;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderThread;
import com.elvalio.itelmobiledialer.filetransfer.Settings;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file-transfer signalling: SIP (RFC 3261) over UDP, with only what file transfer uses. An
 * INVITE offers a file in its SDP; the 200 OK answers with the UDP port that receives it; BYE
 * ends the transfer. Requests go to the SIP server, answers to where the request came from.
 */
public final class SIPProvider implements Runnable {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final DialerService dialerService;
	private final String user;
	private final String host;
	private final InetSocketAddress server;
	private final DatagramSocket socket;
	/**
	 * One random tag per provider. Requests carry it as the From tag and responses as the To tag.
	 */
	private final String tag = String.valueOf(RandomHelper.nextRandom());
	/** The files offered by this phone's INVITEs, by call id. */
	private final ConcurrentHashMap<String, FileMetadata> offers = new ConcurrentHashMap<String, FileMetadata>();
	/** The number at the other end of each transfer, by call id. */
	private final ConcurrentHashMap<String, String> peers = new ConcurrentHashMap<String, String>();
	public final FileSenderThread fileSender;
	public final FileReceiverQueue fileReceiver;

	public SIPProvider(DialerService dialerService, String user, String host, int port,
			int localPort) throws SocketException {
		this.dialerService = dialerService;
		this.user = user;
		this.host = host;
		this.server = new InetSocketAddress(host, port);
		this.socket = new DatagramSocket(localPort);
		this.fileSender = new FileSenderThread(this);
		this.fileReceiver = new FileReceiverQueue(this);
		// The thread starts inside the constructor; fileSender and fileReceiver are assigned
		// before it, so handle can use them.
		new Thread(this, "SIPProvider").start();
	}

	public final DialerService getDialerService() {
		return dialerService;
	}

	public final void sendFileInvite(ByteArray to, FileMetadata metadata, String callId) {
		// Recorded before sending, so an answer that arrives at once finds its offer and peer.
		offers.put(callId, metadata);
		peers.put(callId, to.toString());
		// The body is the SDP head plus file-selector lines with the name, type, size and md5
		// hash. The chunk size matches FileTransferSession.CHUNK_SIZE.
		sendRequest("INVITE", callId, sdp(9, "sendonly")
				+ "a=file-selector:name:\"" + metadata.getFileName() + "\" type:"
				+ metadata.getMimeType() + " size:" + metadata.getFileSize() + " hash:md5:"
				+ metadata.getHashKey() + "\r\n"
				+ "a=file-disposition:attachment\r\n"
				+ "a=chunk-size:1024\r\n"
				+ "a=zipped:false\r\n");
	}

	public final void endFileTransfer(String callId) {
		sendRequest("BYE", callId, "");
		// Removed only after sendRequest has read the peer for the request line.
		peers.remove(callId);
	}

	public final void close() {
		socket.close();
	}

	@Override
	public final void run() {
		// close() makes receive throw; that IOException is logged and this check then ends the
		// loop.
		while (!socket.isClosed()) {
			// A fresh 8192-byte buffer for each datagram; DatagramSocket drops any bytes beyond
			// it.
			DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
			try {
				socket.receive(packet);
				handle(new String(packet.getData(), 0, packet.getLength(), UTF8),
						(InetSocketAddress) packet.getSocketAddress());
			} catch (IOException e) {
				Log.d("SIPProvider", "socket closed: " + e.getMessage());
			} catch (RuntimeException e) {
				Log.e("SIPProvider", "message not understood", e);
			}
		}
	}

	private void handle(String message, InetSocketAddress from) throws IOException {
		String callId = header(message, "Call-ID");
		if (message.startsWith("SIP/2.0 ")) {
			// For "SIP/2.0 200 OK", characters 8 to 10 give 200.
			int code = Integer.parseInt(message.substring(8, 11));
			FileMetadata metadata = offers.get(callId);
			// Ignores provisional 1xx answers, call ids with no pending offer, and answers to
			// other methods such as BYE. The offer stays until a final answer.
			if (code < 200 || metadata == null || !header(message, "CSeq").endsWith("INVITE")) {
				return;
			}
			// Removing the offer makes a retransmitted final answer find nothing and return above,
			// so one sender starts per offer.
			offers.remove(callId);
			if (code == 200) {
				// The m= value "application 40000 udp file-transfer" splits to "40000" at index 1.
				int port = Integer.parseInt(header(message, "m").split(" ")[1]);
				// Data goes to the host that answered, at the port it offered.
				fileSender.startFileSending(port, new InetSocketAddress(from.getAddress(), port),
						metadata.getFilePath(), peers.get(callId), callId);
			} else {
				fileSender.onSendingFailedWithMessage(code,
						message.substring(12, message.indexOf('\r')), callId);
			}
		} else if (message.startsWith("INVITE ")) {
			String caller = header(message, "From");
			// From "<sip:1001@host>;tag=x" keeps the text between "sip:" and the first '@', here
			// "1001".
			caller = caller.substring(caller.indexOf("sip:") + 4, caller.indexOf('@'));
			peers.put(callId, caller);
			// Binds port 0, reads the port the system chose and releases it for FileReceiver to
			// bind.
			int port = freePort();
			// When Settings.enabled is false no receiver is started here. The answer then depends
			// only on whether fileReceiver already has one for this call id.
			if (Settings.enabled) {
				fileReceiver.startReceiving(new FileMetadata(new ByteArray(message)), port, from,
						caller, callId);
			}
			if (fileReceiver.hasReceiver(callId)) {
				sendResponse(message, from, "200 OK", sdp(port, "recvonly"));
			} else {
				peers.remove(callId);
				sendResponse(message, from, "603 Decline", "");
			}
		} else if (message.startsWith("BYE ")) {
			// Every BYE gets 200 OK, known call id or not.
			peers.remove(callId);
			sendResponse(message, from, "200 OK", "");
		}
	}

	/** The head of an SDP body: the file's UDP port and this side's direction. */
	private String sdp(int port, String direction) {
		return "v=0\r\n"
				+ "o=" + user + " 0 0 IN IP4 " + host + "\r\n"
				+ "s=-\r\n"
				+ "t=0 0\r\n"
				+ "m=application " + port + " udp file-transfer\r\n"
				+ "a=" + direction + "\r\n";
	}

	private void sendRequest(String method, String callId, String body) {
		String to = peers.get(callId);
		// The request goes to the SIP server, addressed to the peer's number at the host. The
		// branch begins with RFC 3261's z9hG4bK cookie. CSeq is 1 for INVITE and 2 for any other
		// method.
		send(server, method + " sip:" + to + "@" + host + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + ";rport;branch=z9hG4bK"
				+ RandomHelper.nextRandom() + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:" + user + "@" + host + ">;tag=" + tag + "\r\n"
				+ "To: <sip:" + to + "@" + host + ">\r\n"
				+ "Call-ID: " + callId + "\r\n"
				+ "CSeq: " + (method.equals("INVITE") ? 1 : 2) + " " + method + "\r\n", body);
	}

	private void sendResponse(String request, InetSocketAddress to, String status, String body) {
		// Via, From, To, Call-ID and CSeq are copied from the request, as RFC 3261 has responses
		// do; To gets this provider's tag.
		send(to, "SIP/2.0 " + status + "\r\n"
				+ "Via: " + header(request, "Via") + "\r\n"
				+ "From: " + header(request, "From") + "\r\n"
				+ "To: " + header(request, "To") + ";tag=" + tag + "\r\n"
				+ "Call-ID: " + header(request, "Call-ID") + "\r\n"
				+ "CSeq: " + header(request, "CSeq") + "\r\n", body);
	}

	private void send(InetSocketAddress to, String head, String body) {
		byte[] bodyBytes = body.getBytes(UTF8);
		// Content-Type is added only with a body. Content-Length counts UTF-8 bytes, not
		// characters, and the blank line ends the head.
		String contentType = bodyBytes.length > 0 ? "Content-Type: application/sdp\r\n" : "";
		byte[] message = (head + contentType + "Content-Length: " + bodyBytes.length + "\r\n\r\n"
				+ body).getBytes(UTF8);
		try {
			socket.send(new DatagramPacket(message, message.length, to));
		} catch (IOException e) {
			Log.e("SIPProvider", "not sent", e);
		}
	}

	/** The value of a header, or of an SDP line ("m"), of the message. */
	private static String header(String message, String name) {
		// One-letter names are SDP lines ("m="), other names are headers ("Call-ID: "). For
		// "Call-ID" the value starts 7 + 2 + 2 characters after the match of "\r\nCall-ID: ".
		String separator = name.length() == 1 ? "=" : ": ";
		int start = message.indexOf("\r\n" + name + separator) + name.length() + 2 + separator.length();
		// The value runs to the next CR and is trimmed.
		return message.substring(start, message.indexOf('\r', start)).trim();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick any free port.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}
}
