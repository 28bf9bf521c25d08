package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayCodec;
import com.elvalio.itelmobiledialer.util.RandomHelper;

import java.security.SecureRandom;

/**
 * Request packets start with header byte 1, then a command byte and two big-endian length bytes,
 * followed by fields. The length excludes those first four bytes.
 */
public final class PacketBuilder
{
	/**
	 * Only strings[0] and strings[1] are used. Fewer than two throws, and any extras are ignored.
	 */
	private static String combineToString(String... strings) {
		ByteArray intermediate = new ByteArray();
		
        // only the first two strings are combined
        for (int i = 0; i < 2; i++) {
            intermediate.append(strings[i]);
        }
        
        ByteArray output = new ByteArray();
        ByteArrayCodec.encode(output, intermediate);
        
        return output.toString();
    }
	
	/**
	 * A field is a two-byte code, then a two-byte data length, then the data, all big-endian. For
	 * example, code 770 is written as 0x03 0x02. The length is data.length() masked to 16 bits, so
	 * anything over 65535 wraps.
	 */
	private static void appendField(ByteArray buf, int code, String data) {
        buf.appendByte((code >> 8) & 0xff);
        buf.appendByte(code & 0xff);
        buf.appendByte((data.length() >> 8) & 0xff);
        buf.appendByte(data.length() & 0xff);
        buf.append(data);
    }

    public static byte[] buildSimpleRequest(String cmd) {
        ByteArray packet = new ByteArray();
        
        // header byte
        packet.appendByte(1);
        // Command byte
        packet.appendByte(10);
        // These are placeholders, overwritten once all fields are appended.
        packet.append(0).append(0); // packet length bytes, will update later
        
        // command data, cmd param as a field
        appendField(packet, 769, cmd);
        
        // update packet length bytes
        packet.arr[2] = (byte) ((packet.length - 4 >> 8) & 0xff);
        packet.arr[3] = (byte) ((packet.length - 4) & 0xff);

        // get output bytes
        return packet.getBytes();
    }

    public static byte[] buildAuthRequest(String postId, String postPin, int deviceType) {
        ByteArray packet = new ByteArray();
        
        // Header byte
        packet.appendByte(1);
        packet.appendByte(1);
        packet.append(0).append(0); //packet length bytes, will update later
        
        // command data, now appending post id, pin as fields
        appendField(packet, 770, PacketBuilder.combineToString(postId, postPin));
        
        // append device type as a field
        packet.appendByte(3);
        packet.appendByte(31);
        packet.appendByte(0);
        packet.appendByte(1);
        packet.appendByte(deviceType);

        // update packet length bytes
        packet.arr[2] = (byte) ((packet.length - 4 >> 8) & 0xff);
        packet.arr[3] = (byte) ((packet.length - 4) & 0xff);

        // get output bytes
        byte[] outBytes = packet.getBytes();

        return outBytes;
    }

    public static byte[] buildTransferRequest(String postId, String postPin, String number, String amount, String referece) {
        ByteArray packet = new ByteArray();
        
        // header byte
        packet.appendByte(1);
        packet.appendByte(12);
        packet.append(0).append(0); // packet length bytes, will update later
        
        // command data, now appending post id, pin as fields
        appendField(packet, 770, PacketBuilder.combineToString(postId, postPin));
        // append number as fields
        appendField(packet, 804, number);
        // append amount as fields
        appendField(packet, 774, amount);
        // append reference no as fields
        appendField(packet, 803, referece);

        // update packet length bytes
        packet.arr[2] = (byte) ((packet.length - 4 >> 8) & 0xff);
        packet.arr[3] = (byte) ((packet.length - 4) & 0xff);

        // get output bytes
        byte[] outBytes = packet.getBytes();

        return outBytes;
    }

    public static byte[] buildConfirmRequest(String postId, String postPin, String number, String referece, String totalAmount, String amount, String country) {
        ByteArray packet = new ByteArray();
        
        // header byte
        packet.appendByte(1);
        packet.appendByte(13);
        packet.append(0).append(0); // packet length bytes, will update later
        
        // command data, now appending post id, pin as fields
        appendField(packet, 770, PacketBuilder.combineToString(postId, postPin));
        // append number as fields
        appendField(packet, 804, number);
        // append reference no as fields
        appendField(packet, 803, referece);
        // append total amount as fields
        appendField(packet, 773, totalAmount);
        // append amount as fields
        appendField(packet, 774, amount);
        // append country as fields
        appendField(packet, 807, country);

        // update packet length bytes
        packet.arr[2] = (byte) ((packet.length - 4 >> 8) & 0xff);
        packet.arr[3] = (byte) ((packet.length - 4) & 0xff);

        // get output bytes
        byte[] outBytes = packet.getBytes();

        return outBytes;
    }

    public static byte[] xorWithRandomKey(byte[] input) {
    	// random key length
    	int keyLen = RandomHelper.randomInt() % 15 + 10;
    	
    	// create random key
    	byte[] key = new byte[keyLen]; new SecureRandom().nextBytes(key);
    	// create buffer to encrypt
    	byte[] output = new byte[input.length + keyLen];
    	
    	// copy key length to the head
		key[1] = (byte) ((keyLen >> 8) & 0xff);
		key[0] = (byte) (keyLen & 0xff);
    	// copy key value bytes
    	System.arraycopy(key, 0, output, 0, keyLen);
    	
    	for (int i = 0; i < input.length; i++) {
			// Input byte i uses key[i % keyLen]. For example, with keyLen 12, input byte 13 uses
			// key[1].
			output[keyLen + i] = (byte) ((input[i] ^ key[i % key.length]) & 0xff);
		}
    	
    	return output;
    }
    /**
     * Each owner number becomes its own field, placed before the command field. An empty array
     * sends only the command.
     */
    public static byte[] buildListRequest(String[] ownerNumbers, String cmd) {
        ByteArray pkt = new ByteArray();
        
        pkt.appendByte(1);
        pkt.appendByte(14);
        pkt.append(0).append(0);
        
        for (String s : ownerNumbers)
        	PacketBuilder.appendField(pkt, 784, s);
        PacketBuilder.appendField(pkt, 769, cmd);
        
        pkt.arr[2] = (byte) ((pkt.length - 4 >> 8) & 0xff);
        pkt.arr[3] = (byte) ((pkt.length - 4) & 0xff);
        
        return pkt.getBytes();
    }

    

}
